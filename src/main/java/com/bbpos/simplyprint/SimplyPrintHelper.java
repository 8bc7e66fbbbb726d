/*
 * Static, stateless conversion helpers: hex encoding and decoding of byte arrays, loose conversion
 * of untyped values and controller enums to integers, mapping barcode types to one-byte codes, and
 * text dumps of Bluetooth devices. The methods do not call one another, except that
 * devicesToString builds on deviceToString. The only shared state is the read-only HEX_CHARS table
 * used by both hex encoders.
 */
package com.bbpos.simplyprint;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.List;

class SimplyPrintHelper {
    /**
     * Indexed by a 4-bit value from 0 to 15, so output digits are always upper case.
     */
    protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two chars, high nibble first. Masking with 0xFF before shifting stops
     * negative bytes from sign-extending, so (byte)-1 yields "FF" and {0x0A, (byte)0xB3} yields
     * "0AB3". Null input gives an empty string rather than an exception.
     */
    protected static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] s = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            s[i * 2] = HEX_CHARS[b >>> 4];
            s[i * 2 + 1] = HEX_CHARS[b & 0x0F];
        }
        return new String(s);
    }

    /**
     * Same two-digit encoding for a single byte, e.g. 5 gives "05" and (byte)0xB3 gives "B3".
     */
    protected static String byteToHex(byte b) {
        char[] s = new char[2];
        int c = b & 0xFF;
        s[0] = HEX_CHARS[c >>> 4];
        s[1] = HEX_CHARS[c & 0x0F];
        return new String(s);
    }

    /**
     * Expects an even-length string of hex digits and reads them in pairs, high digit first.
     * Character.digit accepts either case, so "0aB3" gives {0x0A, (byte)0xB3}.
     */
    protected static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Only a Boolean yields its own value; null or any other type yields false.
     */
    protected static boolean toBoolean(Object o) {
        try {
            if (o instanceof Boolean) {
                return ((Boolean) o);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Strings are parsed as decimal. Enum values map to fixed codes: error levels to the character
     * codes of 'L', 'M', 'Q' or 'H' (M gives 77), cut types to '0', '1', 'A' or 'B', and note
     * locations to 0 through 3. Integer.MIN_VALUE marks null, an unlisted type or a failed parse
     * such as "12a", so callers must test for it before using the result.
     */
    protected static int toInt(Object o) {
        try {
            if (o instanceof Integer) {
                return ((Integer) o);
            } else if (o instanceof String) {
                return Integer.parseInt(((String) o));
            } else if (o instanceof SimplyPrintController.QRCodeErrorCorrectionLevel) {
                SimplyPrintController.QRCodeErrorCorrectionLevel errorCorrectionLevel = (SimplyPrintController.QRCodeErrorCorrectionLevel) o;
                if (errorCorrectionLevel == SimplyPrintController.QRCodeErrorCorrectionLevel.L) {
                    return (byte) 'L';
                } else if (errorCorrectionLevel == SimplyPrintController.QRCodeErrorCorrectionLevel.M) {
                    return (byte) 'M';
                } else if (errorCorrectionLevel == SimplyPrintController.QRCodeErrorCorrectionLevel.Q) {
                    return (byte) 'Q';
                } else {
                    return (byte) 'H';
                }
            } else if (o instanceof SimplyPrintController.CutType) {
                SimplyPrintController.CutType cutType = (SimplyPrintController.CutType) o;
                if (cutType == SimplyPrintController.CutType.FULL_CUT) {
                    return (byte) '0';
                } else if (cutType == SimplyPrintController.CutType.PARTIAL_CUT) {
                    return (byte) '1';
                } else if (cutType == SimplyPrintController.CutType.FEED_AND_FULL_CUT) {
                    return (byte) 'A';
                } else {
                    return (byte) 'B';
                }
            } else if (o instanceof SimplyPrintController.BarcodeNoteLocation) {
                SimplyPrintController.BarcodeNoteLocation noteLocation = (SimplyPrintController.BarcodeNoteLocation) o;
                if (noteLocation == SimplyPrintController.BarcodeNoteLocation.NONE) {
                    return 0;
                } else if (noteLocation == SimplyPrintController.BarcodeNoteLocation.ABOVE) {
                    return 1;
                } else if (noteLocation == SimplyPrintController.BarcodeNoteLocation.BELOW) {
                    return 2;
                } else if (noteLocation == SimplyPrintController.BarcodeNoteLocation.ABOVE_AND_BELOW) {
                    return 3;
                } else {
                    return 0;
                }
            } else {
                return Integer.MIN_VALUE;
            }
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    protected static byte barcodeTypeCode(SimplyPrintController.BarcodeType type) {
        // CODE39's code doubles as the fallback, so null or any unlisted type also returns 4.
        byte b = 4; // default CODE39
        if (type == SimplyPrintController.BarcodeType.CODE39) {
            b = 4;
        } else if (type == SimplyPrintController.BarcodeType.CODE93) {
            b = 72;
        } else if (type == SimplyPrintController.BarcodeType.CODE128) {
            b = 73;
        } else if (type == SimplyPrintController.BarcodeType.QR) {
            b = 102;
        }

        return b;
    }

    /**
     * The result is one bracketed entry wrapped in braces, ending in ", ". From API 18 it also
     * includes getType, which older platforms lack. The identity hash tells apart separate object
     * instances that report the same address.
     */
    protected static String deviceToString(BluetoothDevice device) {
        String ret = "{";
        if (Build.VERSION.SDK_INT >= 18) {
            ret += "[" + device.getName() + ", " + device.getAddress() + ", " + device.getType() + ", " + System.identityHashCode(device) + "]" + ", ";
        } else {
            ret += "[" + device.getName() + ", " + device.getAddress() + ", " + System.identityHashCode(device) + "]" + ", ";
        }
        ret += "}";
        return ret;
    }

    /**
     * Each device's own braced string is appended inside an outer pair, so two devices give
     * "{{[...], }{[...], }}" and an empty list gives "{}".
     */
    protected static String devicesToString(List<BluetoothDevice> devices) {
        String ret = "{";
        for (int i = 0; i < devices.size(); i++) {
            ret += deviceToString(devices.get(i));
        }
        ret += "}";
        return ret;
    }
}
