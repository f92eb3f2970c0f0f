/*
 * Decodes 20-byte packets from a device and builds 20-byte command packets for it. ParserCommand
 * always reads a status word and a history count, but reads speed, wheel revolutions, cadence,
 * heart rate and connection bytes only when the status equals RUN. GetDistance derives a value
 * from the last revolution count and m_iWheelSize. History arrives in two packets that fill the
 * shared m_HistroyInfo: the first gives duration, distance and calories, the second maxima,
 * averages and date fields. The static Pack methods each return a new array that starts with a
 * command byte.
 */
package tw.galtalio.bike.blescan;

public class TBDControl {
    /**
     * Whole part taken from byte 0 plus tenths from byte 1.
     */
    float m_Speed = 0;
    long m_RotateCircle;
    short m_sCAD;
    short m_sHR;
    char m_bySaveDevice;
    char m_byConnectDevice;
    char m_byTotalConnect;
    /**
     * Compared with RUN to decide whether the live values are updated.
     */
    int m_sStatus;
    int m_iHistoryRecord = 0;

    int GetStatus() {
        return m_sStatus;
    }

    /**
     * Maps each signed byte to its 0 to 255 value, so -1 becomes 255, and the shifts in
     * ParserCommand work on unsigned values.
     */
    private char[] BytestoUnsigned(byte[] original) {

        char[] byteArray = new char[original.length];
        for (int i = 0; i < original.length; i++) {
            if (original[i] >= 0)
                byteArray[i] = (char) (original[i]);
            else byteArray[i] = (char) (256 + original[i]);
        }
        return byteArray;
    }

    /**
     * -1 marks "not yet seen". The first RUN packet sets the first count, and every RUN packet
     * updates the last count.
     */
    private long mFirstWheelRevolutions = -1;
    private long mLastWheelRevolutions = -1;

    /**
     * Of these status codes, only RUN is checked in this class.
     */
    final int STOP = 0;
    final int RUN = 1;
    final int PAUSE = 2;
    final int DISCARD = 3;
    /**
     * Multiplied by the revolution count in GetDistance; while it stays 0 the distance is 0.
     */
    public int m_iWheelSize = 0;

    /**
     * Needs at least 20 bytes because index 19 is read. Always returns true.
     */
    public boolean ParserCommand(byte[] data) {
        char[] m_chByte = BytestoUnsigned(data);
        // Big-endian from bytes 18 and 19; for example, 0x00,0x01 gives 1, which is RUN.
        m_sStatus = ((m_chByte[18] << 8) & 0xff00) | ((m_chByte[19]) & 0x00ff);
        // Big-endian from bytes 8 and 9; for example, 0x01,0x02 gives 258.
        m_iHistoryRecord = (m_chByte[8] << 8) | m_chByte[9];

        if (m_sStatus == RUN) {
            // Bytes 25 and 7 give a speed of 25.7.
            m_Speed = m_chByte[0];
            m_Speed += (float) (m_chByte[1] / 10.0);
            // The shifted char is an int that turns negative when byte 2 is 128 or more. The long
            // mask keeps only bits 24 to 31, so the combined count stays non-negative; for
            // example, 0x00,0x00,0x01,0x2C gives 300.
            long n1 = (m_chByte[2] << 24) & 0xFF000000L;
            long n2 = (m_chByte[3] << 16) & 0x00FF0000;
            long n3 = (m_chByte[4] << 8) & 0x0000FF00;
            long n4 = (m_chByte[5]) & 0x000000FF;
            m_RotateCircle = n1 | n2 | n3 | n4;
            // Only the first RUN packet sets this baseline.
            if (mFirstWheelRevolutions < 0) {
                mFirstWheelRevolutions = m_RotateCircle;
            }
            // Cadence and heart rate are each one unsigned byte, from 0 to 255.
            m_sCAD = (short) (m_chByte[6]);
            m_sHR = (short) (m_chByte[7]);
            m_bySaveDevice = m_chByte[15];
            m_byConnectDevice = m_chByte[16];
            m_byTotalConnect = m_chByte[17];
            mLastWheelRevolutions = m_RotateCircle;
        }

        return true;

    }

    float GetDistance() {
        // The product and the division are integer math before the float conversion, so the
        // fraction is dropped. For example, 1500 revolutions with a wheel size of 2100 gives
        // 3150000 / 1000 = 3150.
        return (m_RotateCircle * m_iWheelSize / 1000);
    }

    /**
     * Layout: 0x81, birth year as high and low bytes, month, day, height, weight, sex, the two
     * zone bytes, time type, hour, minute, year as high and low bytes, month, day, wheel as high
     * and low bytes, and unit in byte 19. For example, a wheel of 2100 (0x0834) is sent as 0x08
     * then 0x34.
     */
    public static byte[] PackSettingComand(SETTING_INFO stSetting) {
        byte[] CommendType = new byte[20];
        int i = 0;
        CommendType[i++] = (byte) 0x81;
        CommendType[i++] = (byte) (stSetting.iBirthYear >> 8);
        CommendType[i++] = (byte) (stSetting.iBirthYear);
        CommendType[i++] = stSetting.iBirthMonth;
        CommendType[i++] = stSetting.iBirthDay;
        // Casting the shorts to byte keeps only the low 8 bits, so a height of 300 is sent as 44.
        CommendType[i++] = (byte) (stSetting.sHeight);
        CommendType[i++] = (byte) (stSetting.sWeight);
        CommendType[i++] = stSetting.bySex;
        CommendType[i++] = (byte) (stSetting.sTZoneUp);
        CommendType[i++] = (byte) (stSetting.sTZoneDW);
        CommendType[i++] = stSetting.byTimeType;
        CommendType[i++] = stSetting.byhour;
        CommendType[i++] = stSetting.byMinute;
        CommendType[i++] = (byte) (stSetting.iYear >> 8);
        CommendType[i++] = (byte) (stSetting.iYear);
        CommendType[i++] = stSetting.iMonth;
        CommendType[i++] = stSetting.iDay;

        CommendType[i++] = (byte) (stSetting.m_iWheel >> 8);
        CommendType[i++] = (byte) (stSetting.m_iWheel);
        CommendType[i] = stSetting.byUnit;

        return CommendType;
    }

    /**
     * Byte 0 is 0x84, byte 1 carries the mode and the remaining bytes are zero.
     */
    public static byte[] PackAutoScrollComand(byte byMode) {
        byte[] CommendType = new byte[20];
        CommendType[0] = (byte) 0x84;
        CommendType[1] = byMode;
        for (int i = 2; i < CommendType.length; i++) {
            CommendType[i] = (byte) 0;
        }
        return CommendType;
    }

    /**
     * Fixed 20-byte frame that opens with 0xAE and ends with 0xAF. It differs from PackPowerComand
     * only in bytes 1 to 5.
     */
    public static byte[] PackResetComand() {
        byte[] CommendType = new byte[20];
        int i = 0;
        CommendType[i++] = (byte) 0xAE;
        CommendType[i++] = 0x52;
        CommendType[i++] = 0x45;
        CommendType[i++] = 0x53;
        CommendType[i++] = 0x45;
        CommendType[i++] = 0x54;
        CommendType[i++] = 0;
        CommendType[i++] = 0x54;
        CommendType[i++] = 0x42;
        CommendType[i++] = 0x44;

        CommendType[i++] = 0x31;
        CommendType[i++] = 0x30;
        CommendType[i++] = 0;
        CommendType[i++] = 0x4D;
        CommendType[i++] = 0x4F;
        CommendType[i++] = 0x57;

        CommendType[i++] = (byte) 0xFF;
        CommendType[i++] = (byte) 0xFF;
        CommendType[i++] = (byte) 0xFF;

        CommendType[i++] = (byte) 0xAF;

        return CommendType;
    }

    public static byte[] PackPowerComand() {
        byte[] CommendType = new byte[20];
        int i = 0;
        CommendType[i++] = (byte) 0xAE;
        CommendType[i++] = 0x53;
        CommendType[i++] = 0x4C;
        CommendType[i++] = 0x45;
        CommendType[i++] = 0x45;
        CommendType[i++] = 0x50;
        CommendType[i++] = 0;
        CommendType[i++] = 0x54;
        CommendType[i++] = 0x42;
        CommendType[i++] = 0x44;

        CommendType[i++] = 0x31;
        CommendType[i++] = 0x30;
        CommendType[i++] = 0;
        CommendType[i++] = 0x4D;
        CommendType[i++] = 0x4F;
        CommendType[i++] = 0x57;

        CommendType[i++] = (byte) 0xFF;
        CommendType[i++] = (byte) 0xFF;
        CommendType[i++] = (byte) 0xFF;

        CommendType[i++] = (byte) 0xAF;

        return CommendType;
    }


    /**
     * Byte 0 is 0x83; Index and History1_2 are cut to their low byte and sent in bytes 1 and 2;
     * the rest are zero.
     */
    public static byte[] PackHistoryComand(int Index, int History1_2) {
        byte[] CommendType = new byte[20];
        int i = 0;
        CommendType[i++] = (byte) 0x83;
        CommendType[i++] = (byte) Index;
        CommendType[i++] = (byte) History1_2;
        for (int j = 3; j < CommendType.length; j++) {
            CommendType[j] = (byte) 0;

        }


        return CommendType;

    }

    /**
     * One object shared by both history parsers, so each call overwrites the fields it sets.
     */
    public HISTORY_INFO m_HistroyInfo = new HISTORY_INFO();

    /**
     * Reads the bytes as signed. Distance is built from bytes 7 to 11 with digit weights of 100,
     * 10, 1, 0.1 and 0.01, so 0,1,2,3,4 gives 12.34. Calories use weights of 1000, 100, 10, 1 and
     * 0.1, so 0,2,5,0,3 gives 250.3. Byte 2 is not read.
     */
    public void ParserHistory1Command(byte[] data) {
        m_HistroyInfo.byIndex = data[1];
        m_HistroyInfo.bySaveFlag = data[3];
        m_HistroyInfo.byDurationHH = data[4];
        m_HistroyInfo.byDurationMM = data[5];
        m_HistroyInfo.byDurationSS = data[6];
        m_HistroyInfo.dbDistance = data[7] * 100 + data[8] * 10 + data[9] + data[10] / 10.0 + data[11] / 100.0;
        m_HistroyInfo.dbCalorie = data[12] * 1000 + data[13] * 100 + data[14] * 10 + data[15] + data[16] / 10.0;

    }

    /**
     * Bytes 0 to 2 are not read. Speeds are a whole part plus tenths. Cadence and heart rate go
     * through Byte2Short, so they read 0 to 255. The year is big-endian and unsigned, so 0x01,0x00
     * gives 256.
     */
    public void ParserHistory2Command(byte[] data) {
        m_HistroyInfo.byHRHour = data[3];
        m_HistroyInfo.byHRMinute = data[4];
        m_HistroyInfo.byHRSecond = data[5];
        m_HistroyInfo.dbSPDMax = data[6] + data[7] / 10.0;
        m_HistroyInfo.dbSPDAvg = data[8] + data[9] / 10.0;
        m_HistroyInfo.byCADMax = Byte2Short(data[10]);
        m_HistroyInfo.byCADAvg = Byte2Short(data[11]);
        m_HistroyInfo.dbHRMax = Byte2Short(data[12]);
        m_HistroyInfo.dbHRAvg = Byte2Short(data[13]);
        m_HistroyInfo.iYear = ((0xff & data[14]) << 8) | (0xff & data[15]);
        m_HistroyInfo.iMonth = data[16];
        m_HistroyInfo.iDay = data[17];
        m_HistroyInfo.byClockHH = data[18];
        m_HistroyInfo.byClockMM = data[19];
    }


    /**
     * Byte 0 is 0x82, byte 1 the page total, then top, middle and bottom entries for six pages,
     * filling all 20 bytes.
     */
    public static byte[] PackScreenLayoutComand(TBDControl.SCREEN_INFO info) {
        byte[] CommendType = new byte[20];
        int i = 0;
        CommendType[i++] = (byte) 0x82;
        CommendType[i++] = info.iTotalPage;
        CommendType[i++] = info.iPage1_Top;
        CommendType[i++] = info.iPage1_MID;
        CommendType[i++] = info.iPage1_BOT;

        CommendType[i++] = info.iPage2_Top;
        CommendType[i++] = info.iPage2_MID;
        CommendType[i++] = info.iPage2_BOT;

        CommendType[i++] = info.iPage3_Top;
        CommendType[i++] = info.iPage3_MID;
        CommendType[i++] = info.iPage3_BOT;

        CommendType[i++] = info.iPage4_Top;
        CommendType[i++] = info.iPage4_MID;
        CommendType[i++] = info.iPage4_BOT;

        CommendType[i++] = info.iPage5_Top;
        CommendType[i++] = info.iPage5_MID;
        CommendType[i++] = info.iPage5_BOT;

        CommendType[i++] = info.iPage6_Top;
        CommendType[i++] = info.iPage6_MID;
        CommendType[i++] = info.iPage6_BOT;

        return CommendType;
    }


    /**
     * PackSettingComand sends iBirthYear, iYear and m_iWheel as two bytes each, and sHeight,
     * sWeight, sTZoneUp and sTZoneDW as their low byte only.
     */
    public static class SETTING_INFO {
        public int iBirthYear;
        public byte iBirthMonth;
        public byte iBirthDay;
        public short sHeight;
        public short sWeight;
        public byte bySex;
        public short sTZoneUp;
        public short sTZoneDW;
        public byte byTimeType;
        public byte byhour;
        public byte byMinute;
        public int iYear;
        public byte iMonth;
        public byte iDay;
        public int m_iWheel;

        public byte byUnit;
    }

    /**
     * Filled in part by ParserHistory1Command and in part by ParserHistory2Command.
     */
    public static class HISTORY_INFO {
        public byte byIndex;
        public byte bySaveFlag;
        public byte byDurationHH;
        public byte byDurationMM;
        public byte byDurationSS;
        public double dbDistance;
        public double dbCalorie;


        public double dbSPDMax;
        public double dbSPDAvg;
        public byte byHRHour;
        public byte byHRMinute;
        public byte byHRSecond;
        public short byCADMax;
        public short byCADAvg;
        public short dbHRMax;
        public short dbHRAvg;
        public int iYear;
        public byte iMonth;
        public byte iDay;
        public byte byClockHH;
        public byte byClockMM;

    }

    /**
     * Fields are package-private, so only code in this package can set them.
     */
    public static class SCREEN_INFO {
        byte iTotalPage;
        byte iPage1_Top;
        byte iPage1_MID;
        byte iPage1_BOT;
        byte iPage2_Top;
        byte iPage2_MID;
        byte iPage2_BOT;
        byte iPage3_Top;
        byte iPage3_MID;
        byte iPage3_BOT;
        byte iPage4_Top;
        byte iPage4_MID;
        byte iPage4_BOT;
        byte iPage5_Top;
        byte iPage5_MID;
        byte iPage5_BOT;
        byte iPage6_Top;
        byte iPage6_MID;
        byte iPage6_BOT;

    }

    /**
     * Maps one signed byte to 0 to 255, so -56 becomes 200.
     */
    public static char toUnsigned(byte b) {
        int i = b;
        if (i < 0)
            i += 256;
        return (char) i;
    }

    public static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    /**
     * Masking before widening stops sign extension, so 0xC8 yields 200, not -56.
     */
    short Byte2Short(byte b) {
        short a = 0;
        return (short) (a | (b & 0xFF));

    }


    /**
     * Shifts inputs 0 to 9 to 3 to 12 and wraps 10 to 12 to 0 to 2, which equals (iApp + 3) % 13.
     * For example, 4 gives 7 and 11 gives 1. Any other input returns 0, the same as 10.
     */
    public byte ChangeToRealFieldValue(int iApp) {
        switch (iApp) {
            case 0:
                return 0x03;
            case 1:
                return 0x04;
            case 2:
                return 0x05;
            case 3:
                return 0x06;
            case 4:
                return 0x07;
            case 5:
                return 0x08;
            case 6:
                return 0x09;
            case 7:
                return 0x0a;
            case 8:
                return 0x0b;
            case 9:
                return 0x0c;
            case 10:
                return 0x00;
            case 11:
                return 0x01;
            case 12:
                return 0x02;
        }
        return 0;


    }

}
