/*
 * Holds the data read from a device (clock options, firmware version, serial number, EAN, channel
 * count) and turns it into display strings. A subclass fills the fields in retrieveCardInfo.
 * getEANString reads the 56-bit EAN as fourteen packed BCD digits and inserts dashes between the
 * groups.
 */
package com.elvanex.canworks;

public abstract class KvaserInterfaceInfo {
  static final int SWOPTION_16_MHZ_CLK = 0x00; 
  static final int SWOPTION_32_MHZ_CLK = 0x20; 
  static final int SWOPTION_24_MHZ_CLK = 0x40; 
  /**
   * Bits 5 and 6 of the software options hold the clock selection; compare the masked value with
   * the SWOPTION constants.
   */
  static final int SWOPTION_CPU_FQ_MASK = 0x60; 

  static final int SWOPTION_HYDRA_1MHZ_CLK = 0x00;
  static final int SWOPTION_HYDRA_80_MHZ_CLK = 0x20;
  static final int SWOPTION_HYDRA_24_MHZ_CLK = 0x40;
  
  KvaserInterface kv_device;
  /**
   * All of these fields stay at their defaults until retrieveCardInfo has read the matching reply.
   */
  protected int max_outstanding_tx = 0;
  protected int hires_timer_freq = 1;
  protected int sw_options; 
  protected int fw_version;
  protected int firmware_version_major;
  protected int firmware_version_minor;
  protected int firmware_version_build;

  int channel_count = 0;
  long serial_number;
  long clock_resolution;
  long mfg_date;
  long ean;

  protected KvaserInterfaceInfo(KvaserInterface kv_device) {
    this.kv_device = kv_device;
  }
  
  public int getHiResTimerFreq() {
    return hires_timer_freq;
  }

  public String getFWVersionString() {
    String fww_version_string = "";
    fww_version_string += firmware_version_major + ".";
    fww_version_string += firmware_version_minor + ".";
    fww_version_string += firmware_version_build; 
    return fww_version_string;
  }

  public int getSoftwareOptions() {
    return sw_options;
  }
  
  abstract void retrieveCardInfo();
  
  public int getMaxOutstatingTx() { return max_outstanding_tx; }

  public int getChannelCount() {
    return channel_count;
  }

  public long getSerialNumber() {
    return serial_number;
  }

  public long getClockResolution() {
    return clock_resolution;
  }

  public long getEAN() {
    return ean;
  }

  private int getEANByte(int byteNo) {
    // Byte 0 is the least significant byte. For ean 0x1234, byte 1 is 0x12 and byte 0 is 0x34.
    return (int)((ean >> (byteNo * 8)) & 0xff);
  }

  /**
   * Reads bytes 6 down to 0 of the EAN, high nibble before low nibble, and adds dashes after
   * digits 3, 8 and 13. A single leading zero is then removed. Bytes
   * 0x01,0x23,0x45,0x67,0x89,0x01,0x23 give 012-34567-89012-3, which becomes 12-34567-89012-3.
   */
  public String getEANString() {
    String s = "";
    s = s + parseBCDDigit((getEANByte(6) & 0xf0) >> 4);
    s = s + parseBCDDigit((getEANByte(6) & 0x0f));
    s = s + parseBCDDigit((getEANByte(5) & 0xf0) >> 4);
    s = s + "-";
    s = s + parseBCDDigit((getEANByte(5) & 0x0f));
    s = s + parseBCDDigit((getEANByte(4) & 0xf0) >> 4);
    s = s + parseBCDDigit((getEANByte(4) & 0x0f));
    s = s + parseBCDDigit((getEANByte(3) & 0xf0) >> 4);
    s = s + parseBCDDigit((getEANByte(3) & 0x0f));
    s = s + "-";
    s = s + parseBCDDigit((getEANByte(2) & 0xf0) >> 4);
    s = s + parseBCDDigit((getEANByte(2) & 0x0f));
    s = s + parseBCDDigit((getEANByte(1) & 0xf0) >> 4);
    s = s + parseBCDDigit((getEANByte(1) & 0x0f));
    s = s + parseBCDDigit((getEANByte(0) & 0xf0) >> 4);
    s = s + "-";
    s = s + parseBCDDigit((getEANByte(0) & 0x0f));
    
    if (s.startsWith("0")) {
      s = s.substring(1);
    }
    return s;
  }

  /**
   * Maps a nibble value from 0 to 9 to its digit; anything else, 10 to 15, becomes X, so a
   * malformed EAN still produces a string of full length.
   */
  private String parseBCDDigit(int digit) {
    String s;
    
    switch (digit) {
    case 0:
      s =  "0";
      break;
    case 1:
      s = "1";
      break;
    case 2:
      s = "2";
      break;
    case 3:
      s = "3";
      break;
    case 4:
      s = "4";
      break;
    case 5:
      s = "5";
      break;
    case 6:
      s = "6";
      break;
    case 7:
      s = "7";
      break;
    case 8:
      s = "8";
      break;
    case 9:
      s = "9";
      break;
    default:
      s = "X";
      break;
    }
    return s;
  }


}
