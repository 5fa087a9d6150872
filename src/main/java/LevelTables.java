/**
 * Menus as rows of {text id, state it leads to}, and lists of text ids: option rows, profile
 * choices, and the games' names and help.
 */
public interface LevelTables
{
  /**
   * Seven rows with text ids 8 to 14 in order; each variant below keeps this order and drops rows
   * by text id.
   */
  int mainMenu[][] =
  {
    {
      8, 19
    },
    {
      9, 2000
    },
    {
      10, 10
    },
    {
      11, 20
    },
    {
      12, 12
    },
    {
      13, 13
    },
    {
      14, 21
    }
  };

  /**
   * The variants are mainMenu with some rows left out; the order of the rest is kept.
   */
  int mainMenuNoLinks[][] =
  {
    {
      8, 19
    },
    {
      9, 2000
    },
    {
      12, 12
    },
    {
      13, 13
    },
    {
      14, 21
    }
  };

  /**
   * Drops only the row with text id 10.
   */
  int mainMenuNoCommunity[][] =
  {
    {
      8, 19
    },
    {
      9, 2000
    },
    {
      11, 20
    },
    {
      12, 12
    },
    {
      13, 13
    },
    {
      14, 21
    }
  };

  /**
   * Drops only the row with text id 11; mainMenuNoLinks drops both 10 and 11.
   */
  int mainMenuNoPortal[][] =
  {
    {
      8, 19
    },
    {
      9, 2000
    },
    {
      10, 10
    },
    {
      12, 12
    },
    {
      13, 13
    },
    {
      14, 21
    }
  };

  /**
   * Most target states here fall in the thousands group of the menu they open: 5009 goes with the
   * training states 5001 to 5015, 6000 with dailyMenu's 6001 to 6008, 7000 with weeklyMenu's 7001
   * to 7007, and 8000 with the two-player states 8001 to 8013.
   */
  int playMenu[][] =
  {
    {
      15, 5009
    },
    {
      16, 6000
    },
    {
      17, 7000
    },
    {
      18, 8000
    },
    {
      19, 11
    },
    {
      20, 1001
    },
    {
      21, 18
    }
  };

  /**
   * Same as playMenu without its third row.
   */
  int playMenuNoWeeklyCup[][] =
  {
    {
      15, 5009
    },
    {
      16, 6000
    },
    {
      18, 8000
    },
    {
      19, 11
    },
    {
      20, 1001
    },
    {
      21, 18
    }
  };

  /**
   * Text id 65 is also the first row of sudokuMenuContinue, where it leads to 4000 instead.
   */
  int pauseMenu[][] =
  {
    {
      65, 3000
    },
    {
      66, 3001
    }
  };

  int dailyMenu[][] =
  {
    {
      26, 6007
    },
    {
      27, 6001
    },
    {
      21, 6003
    }
  };

  /**
   * Matches dailyMenu except for the first row's state, 6008 instead of 6007.
   */
  int dailyMenuDone[][] =
  {
    {
      26, 6008
    },
    {
      27, 6001
    },
    {
      21, 6003
    }
  };

  int weeklyMenu[][] =
  {
    {
      29, 7001
    },
    {
      30, 7002
    },
    {
      31, 7003
    }
  };

  /**
   * Matches weeklyMenu except for the first row's state, 7007 instead of 7001.
   */
  int weeklyMenuDone[][] =
  {
    {
      29, 7007
    },
    {
      30, 7002
    },
    {
      31, 7003
    }
  };

  int profileMenu[][] =
  {
    {
      2, 7
    },
    {
      3, 2011
    },
    {
      4, 2005
    }
  };

  /**
   * Text ids 22 to 25 match twoPlayerCategories row for row; text id 21 closes this list as it
   * closes playMenu and dailyMenu, each time with a different state.
   */
  int trainingCategories[][] =
  {
    {
      22, 5005
    },
    {
      23, 5006
    },
    {
      24, 5007
    },
    {
      25, 5008
    },
    {
      21, 5015
    }
  };

  int extrasMenu[][] =
  {
    {
      58, 4003
    },
    {
      59, 4001
    }
  };

  /**
   * Keeps only extrasMenu's first row.
   */
  int extrasMenuNoCommunity[][] =
  {
    {
      58, 4003
    }
  };

  /**
   * Three rows share state 4000, so the state value alone does not tell them apart.
   */
  int sudokuMenu[][] =
  {
    {
      60, 4000
    },
    {
      61, 4000
    },
    {
      62, 4000
    },
    {
      63, 4004
    }
  };

  /**
   * sudokuMenu with one extra row, text id 65, in front, so every later row sits one place lower.
   */
  int sudokuMenuContinue[][] =
  {
    {
      65, 4000
    },
    {
      60, 4000
    },
    {
      61, 4000
    },
    {
      62, 4000
    },
    {
      63, 4004
    }
  };

  int twoPlayerMenu[][] =
  {
    {
      32, 8001
    },
    {
      33, 8002
    },
    {
      34, 8003
    }
  };

  /**
   * Drops the middle row, which leads to 8002.
   */
  int twoPlayerMenuNoBluetooth[][] =
  {
    {
      32, 8001
    },
    {
      34, 8003
    }
  };

  /**
   * The training game lists hold the rows of gameNames in order, each leading to the same state.
   */
  int trainingCalculationGames[][] =
  {
    {
      37, 5001
    },
    {
      38, 5001
    },
    {
      39, 5001
    },
    {
      40, 5001
    },
    {
      41, 5001
    }
  };

  int trainingLogicGames[][] =
  {
    {
      42, 5001
    },
    {
      43, 5001
    },
    {
      44, 5001
    },
    {
      45, 5001
    },
    {
      46, 5001
    }
  };

  int trainingPerceptionGames[][] =
  {
    {
      47, 5001
    },
    {
      48, 5001
    },
    {
      49, 5001
    },
    {
      50, 5001
    },
    {
      51, 5001
    }
  };

  int trainingConcentrationGames[][] =
  {
    {
      52, 5001
    },
    {
      53, 5001
    },
    {
      54, 5001
    },
    {
      55, 5001
    },
    {
      56, 5001
    }
  };

  /**
   * Four rows of five, one per category, in the order of the training and two-player game lists.
   */
  int gameNames[][] =
  {
    {
      37, 38, 39, 40, 41
    },
    {
      42, 43, 44, 45, 46
    },
    {
      47, 48, 49, 50, 51
    },
    {
      52, 53, 54, 55, 56
    }
  };

  /**
   * Each table counts up by one across rows, and gameKeys carries on where gameRules stops.
   */
  int gameRules[][] =
  {
    {
      0x5fffa, 0x5fffb, 0x5fffc, 0x5fffd, 0x5fffe
    },
    {
      0x5ffff, 0x60000, 0x60001, 0x60002, 0x60003
    },
    {
      0x60004, 0x60005, 0x60006, 0x60007, 0x60008
    },
    {
      0x60009, 0x6000a, 0x6000b, 0x6000c, 0x6000d
    }
  };

  /**
   * Both tables are read as [category][game]. Entry r, c here equals 0x6000e + 5r + c, so row 2,
   * column 3 is 0x6001b.
   */
  int gameKeys[][] =
  {
    {
      0x6000e, 0x6000f, 0x60010, 0x60011, 0x60012
    },
    {
      0x60013, 0x60014, 0x60015, 0x60016, 0x60017
    },
    {
      0x60018, 0x60019, 0x6001a, 0x6001b, 0x6001c
    },
    {
      0x6001d, 0x6001e, 0x6001f, 0x60020, 0x60021
    }
  };

  /**
   * Row r leads to state 8004 + r and uses the same text id as row r of trainingCategories.
   */
  int twoPlayerCategories[][] =
  {
    {
      22, 8004
    },
    {
      23, 8005
    },
    {
      24, 8006
    },
    {
      25, 8007
    }
  };

  /**
   * The two text ids are consecutive and lie far above the small ids used by the other menu
   * tables.
   */
  int bluetoothMenu[][] =
  {
    {
      0xafff9, 8012
    },
    {
      0xafffa, 8013
    }
  };

  /**
   * Same text ids as the training game lists, each with another shared state.
   */
  int twoPlayerCalculationGames[][] =
  {
    {
      37, 8008
    },
    {
      38, 8008
    },
    {
      39, 8008
    },
    {
      40, 8008
    },
    {
      41, 8008
    }
  };

  int twoPlayerLogicGames[][] =
  {
    {
      42, 8008
    },
    {
      43, 8008
    },
    {
      44, 8008
    },
    {
      45, 8008
    },
    {
      46, 8008
    }
  };

  int twoPlayerPerceptionGames[][] =
  {
    {
      47, 8008
    },
    {
      48, 8008
    },
    {
      49, 8008
    },
    {
      50, 8008
    },
    {
      51, 8008
    }
  };

  int twoPlayerConcentrationGames[][] =
  {
    {
      52, 8008
    },
    {
      53, 8008
    },
    {
      54, 8008
    },
    {
      55, 8008
    },
    {
      56, 8008
    }
  };

  /**
   * Each variant below drops entries from this list and keeps the rest in order.
   */
  int optionRows[] =
  {
    0x20000, 0x1fffe, 0x20001, 0x20002
  };

  /**
   * Lacks 0x20002.
   */
  int optionRowsNoLanguage[] =
  {
    0x20000, 0x1fffe, 0x20001
  };

  /**
   * Lacks 0x20001.
   */
  int optionRowsNoSms[] =
  {
    0x20000, 0x1fffe, 0x20002
  };

  /**
   * Keeps only the first two, dropping both entries that the other two variants leave out singly.
   */
  int optionRowsNoSmsNoLanguage[] =
  {
    0x20000, 0x1fffe
  };

  /**
   * The ids are not in numeric order, so a position here does not follow from an id's value.
   */
  int colorNames[] =
  {
    0x1000a, 0x1000b, 0x10007, 0x10009, 0x10008
  };

  /**
   * The ids run in numeric order except the last two, which are swapped.
   */
  int backgroundNames[] =
  {
    0x1000d, 0x1000e, 0x1000f, 0x10011, 0x10010
  };

  /**
   * Two ids, the higher one first.
   */
  int genderNames[] =
  {
    0x10005, 0x10004
  };

}
