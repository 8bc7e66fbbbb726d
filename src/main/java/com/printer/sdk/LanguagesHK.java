/*
 * Queries the printer for identity strings and prints text in one of three code pages over a
 * PrinterInstance, plus int/byte and hex/UTF-16 conversion helpers. The four getters differ only
 * in the three-byte query they pass to getInfor. getInfor sends the query, polls read for a reply
 * and keeps the text after the first underscore. print picks a prefix command and encoding by
 * languageType and sends both in a single write, except type 2, which sends its prefix and then
 * hands the text to CodePagePrinter. The class holds no fields; every method takes the printer to
 * use as an argument.
 */
package com.printer.sdk;

import com.printer.sdk.utils.Utils;
import com.printer.sdk.utils.XLog;

import java.io.UnsupportedEncodingException;

public class LanguagesHK {

    /**
     * get printer model
     *
     * @return printer model
     */
    public String getPrinterModel(PrinterInstance mPrinter) {
        XLog.d("pqr", "pqr at LanguagePrinter.java getPrinterModel() ----begin");

        String ret = null;

        if (mPrinter == null) {
            return null;
        }

        byte[] queryData = {0x1d, 0x49, 0x43};

        // Can block for about nine seconds when the printer never answers (see getInfor's retry
        // loop).
        ret = getInfor(mPrinter, queryData);

        XLog.d("pqr", "pqr at LanguagePrinter.java getPrinterModel() ----end");
        return ret;
    }

    /**
     * get printer version
     *
     * @return printer version
     */
    public String getPrinterVersion(PrinterInstance mPrinter) {
        XLog.d("pqr", "pqr at LanguagePrinter.java getPrinterVersion() ----begin");

        String ret = null;

        if (mPrinter == null) {
            return null;
        }

        byte[] queryData = {0x1d, 0x49, 0x41};

        ret = getInfor(mPrinter, queryData);

        XLog.d("pqr", "pqr at LanguagePrinter.java getPrinterVersion() ----end");
        return ret;
    }

    /**
     * get firmware version
     *
     * @return firmware version
     */
    public String getFirmWareVersion(PrinterInstance mPrinter) {
        XLog.d("pqr", "pqr at LanguagePrinter.java getFirmWareVersion() ----begin");

        String ret = null;

        if (mPrinter == null) {
            return null;
        }

        byte[] queryData = {0x1d, 0x49, (byte) 0x81};

        ret = getInfor(mPrinter, queryData);

        XLog.d("pqr", "pqr at LanguagePrinter.java getFirmWareVersion() ----end");
        return ret;
    }

    /**
     * get hardware version
     *
     * @return hardware version
     */
    public String getHardWareRevision(PrinterInstance mPrinter) {
        XLog.d("pqr", "pqr at LanguagePrinter.java gerHardWareRevision() ----begin");

        String ret = null;

        if (mPrinter == null) {
            return null;
        }

        byte[] queryData = {0x1d, 0x49, (byte) 0x82};

        ret = getInfor(mPrinter, queryData);

        XLog.d("pqr", "pqr at LanguagePrinter.java gerHardWareRevision() ----end");
        return ret;
    }

    /**
     * get printer info
     *
     * @param queryData query instruction
     * @return info string
     */
    public String getInfor(PrinterInstance mPrinter, byte[] queryData) {
        XLog.d("pqr", "pqr at LanguagePrinter.java getInfor() ----begin");

        String ret = null;

        // A single read fills at most 128 bytes, so only that much of any reply is ever decoded.
        byte[] readBuffer = new byte[128];

        int writeRet = -1;
        int readRet = -1;

        if (mPrinter == null) {
            return null;
        }

        if (queryData == null || queryData.length == 0) {
            return null;
        }

        // Up to three send attempts. In the worst case each takes 500 + 10 × 200 + 500 = 3000 ms,
        // about 9 s in all, so this must not run on a thread that cannot block.
        for (int i = 0; i < 3; i++) {
            writeRet = mPrinter.sendBytesData(queryData);

            if (writeRet > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes every later Thread.sleep in this method
                    // throw at once. After an interrupt, the remaining polls and retries therefore
                    // run without delay instead of stopping.
                    Thread.currentThread().interrupt();
                }

                // Up to ten reads, 200 ms apart; the first read that returns data ends the
                // polling.
                for (int j = 0; j < 10; j++) {
                    readRet = mPrinter.read(readBuffer);

                    if (readRet > 0) {
                        break;
                    } else {
                        XLog.d("pqr", "pqr at LanguagePrinter.java getInfor() 第" + i + "次发送，第" + j +
                                "次readLen<=0,sleep 200ms,continue");

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }

                if (readRet <= 0) {
                    XLog.d("pqr", "pqr at LanguagePrinter.java getInfor() 第" + i + "次发送，10次的readLen<=0,sleep 500ms,continue");

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    XLog.d("pqr", "pqr at LanguagePrinter.java getInfor() 第" + i + "次发送，readLen:" + readRet);

                    // Only the bytes actually read are copied, so leftover bytes from an earlier,
                    // longer reply in the shared buffer are not decoded.
                    byte[] readDatabyte = new byte[readRet];

                    System.arraycopy(readBuffer, 0, readDatabyte, 0, readRet);

                    // Decoded with the platform default charset.
                    ret = new String(readDatabyte);

                    // Only the first underscore splits the reply: "AB_12" returns "12", and
                    // "A_B_C" returns "B_C".
                    if (ret.contains("_")) {
                        return ret.substring(ret.indexOf("_") + 1);
                    } else {
                        // The reply without an underscore stays in ret and is returned as-is if no
                        // later attempt yields one with an underscore.
                        XLog.d("pqr", "pqr at LanguagePrinter.java getInfor() 第" + i + "次发送，格式不合法，continue");
                    }
                }
            } else {
                XLog.d("pqr", "pqr at LanguagePrinter.java getInfor() 第" + i + "次writeLen<=0,sleep 500ms,continue");

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                continue;
            }
        }

        XLog.d("pqr", "pqr at LanguagePrinter.java getInfor() ----end");
        // Reached after all three attempts: null if no read ever returned data, otherwise the last
        // reply that lacked an underscore.
        return ret;
    }

    /**
     * print by Asian language
     *
     * @param languageType there are three types--0 GBK（default), 1 EUC-KR, 2 WCP1252 code page
     * @param content      content to be printed
     */
    public int print(PrinterInstance mPrinter, int languageType, String content) {
        XLog.d("pqr", "pqr at LanguagePrinter.java print() ----begin");

        int ret = -100;
        byte[] startData = null, sendData = null, convertData = null;

        // Negative codes separate argument errors: -101 for a null printer or empty content, -102
        // for a languageType outside 0–2. Otherwise the result comes from sendBytesData or from
        // CodePagePrinter.
        if (mPrinter == null) {
            return -101;
        }

        if (content == null || content.length() == 0) {
            return -101;
        }

        if (languageType < 0 || languageType > 2) {
            return -102;
        }

        // Types 0 and 1 pair a three-byte prefix with the text encoded in the matching charset.
        // For example, "中" is two bytes in GBK, giving a five-byte send.
        switch (languageType) {
            case 0:
                startData = new byte[]{0x1c, 0x43, 0x00};

                try {
                    convertData = content.getBytes("gbk");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;
            case 1:
                startData = new byte[]{0x1c, 0x43, 0x02};

                try {
                    convertData = content.getBytes("euc-kr");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;
            case 2:
                startData = new byte[]{0x1c, 0x2e};

                // The prefix goes out in its own write and that write's result is not checked. The
                // method returns whatever printTextInWCP1252 returns.
                mPrinter.sendBytesData(startData);

                CodePagePrinter mCodePagePrinter = new CodePagePrinter(mPrinter);
                ret = mCodePagePrinter.printTextInWCP1252(content);
                return ret;
            default:
                startData = new byte[]{0x1c, 0x43, 0x00};

                try {
                    convertData = content.getBytes("gbk");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;
        }

        // Prefix and text are joined so that one write carries the mode command immediately
        // followed by the text.
        sendData = new byte[startData.length + convertData.length];

        System.arraycopy(startData, 0, sendData, 0, startData.length);
        System.arraycopy(convertData, 0, sendData, startData.length, convertData.length);

        ret = mPrinter.sendBytesData(sendData);

        // Logged after the send, as hex of the full buffer including the prefix.
        XLog.d("pqr", "pqr at LanguagePrinter.java print() sendData:" + Utils.bytesToHexString(sendData, sendData.length));

        XLog.d("pqr", "pqr at LanguagePrinter.java print() ----end");
        return ret;
    }

    /**
     * int convert to bytes array (big-endian)
     */
    public static byte[] int2bytes(int num) {
        // Most significant byte first: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, and -1 gives
        // four 0xFF bytes.
        byte[] result = new byte[4];

        result[0] = (byte) ((num >>> 24) & 0xff);
        result[1] = (byte) ((num >>> 16) & 0xff);
        result[2] = (byte) ((num >>> 8) & 0xff);
        result[3] = (byte) ((num >>> 0) & 0xff);

        XLog.d("pqr", "pqr at LanguagePrinter.java int2Bytes() result:" + Utils.bytesToHexString(result, result.length));

        return result;
    }

    /**
     * Bytes array (big-endian, 4 bytes) convert to int; 0 for any other length
     */
    public static int bytes2int(byte[] bytes) {
        // The masks stop sign extension, so {0, 0, 0, (byte)0x80} gives 128 instead of -128. This
        // makes the method the inverse of int2bytes for 4-byte input.
        int result = 0;

        if (bytes.length == 4) {
            int a = (bytes[0] & 0xff) << 24;
            int b = (bytes[1] & 0xff) << 16;
            int c = (bytes[2] & 0xff) << 8;
            int d = bytes[3] & 0xff;

            result = a | b | c | d;
        }

        return result;
    }

    /**
     * string convert to Unicode
     */
    public byte[] string2Unicode(String string) {
        // Two bytes per char, high first, padded to four hex digits: '中' (0x4E2D) is stored as
        // 4E 2D and 'A' as 00 41.
        byte[] result = new byte[string.length() * 2];

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);

            // A char never exceeds 0xFFFF, so %04x always gives exactly four digits and data is
            // always two bytes. A character outside the BMP arrives as two surrogate chars, each
            // written separately.
            byte[] data = hexStringToBytes(String.format("%04x", (int) c));

            byte[] temp = new byte[2];

            for (int j = 0; j < data.length; j++) {
                temp[j] = data[j];
            }

            for (int k = 0; k < temp.length; k++) {
                result[i * 2 + k] = temp[k];
            }
        }
        return result;
    }

    /**
     * Hex string convert to bytes array
     */
    public byte[] hexStringToBytes(String s) {
        // Upper-casing lets lowercase digits match charToByte's table. The length is halved with
        // floor division, so an odd last digit is dropped: "4e2d" gives {0x4E, 0x2D} and "abc"
        // gives {(byte)0xAB}. Null or empty input returns null.
        if (!(s == null || s.equals(""))) {
            s = s.toUpperCase();
            int len = s.length() / 2;
            char[] chars = s.toCharArray();
            byte[] bytes = new byte[len];
            int pos = 0;
            for (int i = 0; i < len; i++) {
                pos = i * 2;
                int h = charToByte(chars[pos]);
                int l = charToByte(chars[pos + 1]);
                bytes[i] = (byte) (h << 4 | l);
            }
            return bytes;
        }
        return null;
    }

    private byte charToByte(char c) {
        // A digit's value is its position in this table; indexOf returns -1 for any character not
        // in it.
        String allChars = "0123456789ABCDEF";
        return (byte) allChars.indexOf(c);
    }

}
