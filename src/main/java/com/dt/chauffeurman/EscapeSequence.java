/*
 * Maps a selected position from 0 to 32 to a control string made of a two-character prefix and a
 * short code. Any other position, negative or 33 and up, gives "", so a caller appending the
 * result adds nothing.
 */
package com.dt.chauffeurman;

public final class EscapeSequence {
  /**
   * The prefix is the two characters ESC (0x1b) and '|'. Both are ASCII bytes, so the default
   * charset decodes them the same way on any platform.
   */
  private static String ESCAPE_CHARACTERS = new String(new byte[]{0x1b, '|'});
  /**
   * For example, position 3 gives ESC, '|', 'c', 'M', four characters in all. Positions 7 to 12
   * come in pairs, each second code being the first with a leading "!". Positions 13 to 16 use
   * digits 1 to 4 before "C"; 17 to 24 use digits 1 to 8 before "hC"; 25 to 32 use digits 1 to 8
   * before "vC".
   */
  static String getString(int selectedPosition) {
    String value = "";

    switch (selectedPosition) {
      case 0:
        value = ESCAPE_CHARACTERS + "N";
        break;

      case 1:
        value = ESCAPE_CHARACTERS + "aM";
        break;

      case 2:
        value = ESCAPE_CHARACTERS + "bM";
        break;

      case 3:
        value = ESCAPE_CHARACTERS + "cM";
        break;

      case 4:
        value = ESCAPE_CHARACTERS + "lA";
        break;

      case 5:
        value = ESCAPE_CHARACTERS + "cA";
        break;

      case 6:
        value = ESCAPE_CHARACTERS + "rA";
        break;

      case 7:
        value = ESCAPE_CHARACTERS + "bC";
        break;

      case 8:
        value = ESCAPE_CHARACTERS + "!bC";
        break;

      case 9:
        value = ESCAPE_CHARACTERS + "uC";
        break;

      case 10:
        value = ESCAPE_CHARACTERS + "!uC";
        break;

      case 11:
        value = ESCAPE_CHARACTERS + "rvC";
        break;

      case 12:
        value = ESCAPE_CHARACTERS + "!rvC";
        break;

      case 13:
        value = ESCAPE_CHARACTERS + "1C";
        break;

      case 14:
        value = ESCAPE_CHARACTERS + "2C";
        break;

      case 15:
        value = ESCAPE_CHARACTERS + "3C";
        break;

      case 16:
        value = ESCAPE_CHARACTERS + "4C";
        break;

      case 17:
        value = ESCAPE_CHARACTERS + "1hC";
        break;

      case 18:
        value = ESCAPE_CHARACTERS + "2hC";
        break;

      case 19:
        value = ESCAPE_CHARACTERS + "3hC";
        break;

      case 20:
        value = ESCAPE_CHARACTERS + "4hC";
        break;

      case 21:
        value = ESCAPE_CHARACTERS + "5hC";
        break;

      case 22:
        value = ESCAPE_CHARACTERS + "6hC";
        break;

      case 23:
        value = ESCAPE_CHARACTERS + "7hC";
        break;

      case 24:
        value = ESCAPE_CHARACTERS + "8hC";
        break;

      case 25:
        value = ESCAPE_CHARACTERS + "1vC";
        break;

      case 26:
        value = ESCAPE_CHARACTERS + "2vC";
        break;

      case 27:
        value = ESCAPE_CHARACTERS + "3vC";
        break;

      case 28:
        value = ESCAPE_CHARACTERS + "4vC";
        break;

      case 29:
        value = ESCAPE_CHARACTERS + "5vC";
        break;

      case 30:
        value = ESCAPE_CHARACTERS + "6vC";
        break;

      case 31:
        value = ESCAPE_CHARACTERS + "7vC";
        break;

      case 32:
        value = ESCAPE_CHARACTERS + "8vC";
        break;

      // Unknown positions leave value as "".
      default:
        break;

    }

    return value;
  }

}
