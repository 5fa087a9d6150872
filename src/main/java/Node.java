// -----------------------------------------------------------------------------
// Cell of a search path, linked to the cell it was reached from
// -----------------------------------------------------------------------------

class Node{

    Node next;
    int x;
    int y;
}
