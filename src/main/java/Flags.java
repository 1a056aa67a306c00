/**
 * Byte type codes, which any implementing class inherits and can use without qualification.
 */
public interface Flags {
  byte TYPE_A = 0;
  byte TYPE_B = 1;
  byte TYPE_C = 2;
  byte TYPE_D = 3;
  byte TYPE_E = 4;
  byte TYPE_F = 5;
  byte TYPE_G = 6;
  byte TYPE_H = 7;
  byte TYPE_J = 9;
  byte TYPE_K = 10;
  byte TYPE_L = 11;
  byte TYPE_M = 12;
  byte TYPE_N = 13;
  byte TYPE_O = 14;
}
