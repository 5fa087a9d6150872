/**
 * Holds three level data resource paths and a ten-entry int table.
 */
public interface GameConfig {

    String[] levelFiles = {"/easy.bin", "/medium.bin", "/difficult.bin"};

    int[] digitBits = {0, 1, 4, 8, 16, 32, 64, 128, 256, 512};
}
