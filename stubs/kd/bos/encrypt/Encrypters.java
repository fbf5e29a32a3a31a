// Stand-in for the platform's password encoding: nothing is encoded here, so the stored text is handed on unchanged.
package kd.bos.encrypt;

public class Encrypters {
    public static String decode(String text) {
        return text;
    }
}
