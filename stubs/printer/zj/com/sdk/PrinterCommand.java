// Stand-in for the ZJ printer SDK's PrinterCommand (the SDK is not served): the ESC/POS command bytes
// its names say, only the commands the app uses.
package zj.com.sdk;

public class PrinterCommand {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    /** ESC @: reset the printer. */
    public static byte[] POS_Set_PrtInit() {
        return new byte[]{ESC, '@'};
    }

    /** ESC t n: select code page n. */
    public static byte[] POS_Set_CodePage(int page) {
        return new byte[]{ESC, 't', (byte) page};
    }

    /** GS ! n: character width and height multipliers (0 to 7 each, 0 is normal). */
    public static byte[] POS_Set_FontSize(int width, int height) {
        return new byte[]{GS, '!', (byte) ((width & 7) << 4 | (height & 7))};
    }

    /** ESC M n: character font (0 font A, 1 font B). */
    public static byte[] POS_Set_ChoseFont(int font) {
        return new byte[]{ESC, 'M', (byte) font};
    }
}
