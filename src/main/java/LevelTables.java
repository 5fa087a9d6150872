/**
 * Menus as rows of {text id, state it leads to}, and lists of text ids: option rows, profile
 * choices, and the games' names and help.
 */
public interface LevelTables
{
  int rewardPairsDefault[][] =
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
   * Variants are the default list with some pairs left out; the order of the rest is kept.
   */
  int rewardPairsVariantA[][] =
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

  int rewardPairsVariantB[][] =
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

  int rewardPairsVariantC[][] =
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

  int bonusPairsDefault[][] =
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
   * Same as the default bonus list without its third pair.
   */
  int bonusPairsVariantE[][] =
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
   * Some numbers come back in several groups with other partners, so rows are not unique by their
   * first value.
   */
  int pairsSpecialF[][] =
  {
    {
      65, 3000
    },
    {
      66, 3001
    }
  };

  int pairsGroupG[][] =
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

  int pairsGroupH[][] =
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

  int pairsGroupI[][] =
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

  int pairsGroupJ[][] =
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

  int pairsGroupK[][] =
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
   * The last pair reuses a first value from the default lists.
   */
  int pairsGroupL[][] =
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

  int pairsGroupM[][] =
  {
    {
      58, 4003
    },
    {
      59, 4001
    }
  };

  int pairsGroupN[][] =
  {
    {
      58, 4003
    }
  };

  int pairsGroupO[][] =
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

  int pairsGroupP[][] =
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

  int pairsGroupQ[][] =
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

  int pairsGroupR[][] =
  {
    {
      32, 8001
    },
    {
      34, 8003
    }
  };

  /**
   * Groups S to V list the rows of the wide grid in order, each paired with the same second value.
   */
  int pairsGroupS[][] =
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

  int pairsGroupT[][] =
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

  int pairsGroupU[][] =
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

  int pairsGroupV[][] =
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
   * Four rows of five; rows line up with groups S to V and Ab to Ae.
   */
  int idGridWide[][] =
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
   * Each grid counts up by one across rows, and Y carries on where X stops.
   */
  int idGridX[][] =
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

  int idGridY[][] =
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

  int pairsGroupZ[][] =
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

  int pairsGroupAa[][] =
  {
    {
      0xafff9, 8012
    },
    {
      0xafffa, 8013
    }
  };

  /**
   * Same numbers as groups S to V, each with another shared second value.
   */
  int pairsGroupAb[][] =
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

  int pairsGroupAc[][] =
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

  int pairsGroupAd[][] =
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

  int pairsGroupAe[][] =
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
   * Shorter lists are subsets of the first, each starting with the same two values.
   */
  int idListX[] =
  {
    0x20000, 0x1fffe, 0x20001, 0x20002
  };

  int idListY[] =
  {
    0x20000, 0x1fffe, 0x20001
  };

  int idListZ[] =
  {
    0x20000, 0x1fffe, 0x20002
  };

  int idListA[] =
  {
    0x20000, 0x1fffe
  };

  int idListB[] =
  {
    0x1000a, 0x1000b, 0x10007, 0x10009, 0x10008
  };

  int idListC[] =
  {
    0x1000d, 0x1000e, 0x1000f, 0x10011, 0x10010
  };

  int idListD[] =
  {
    0x10005, 0x10004
  };

}
