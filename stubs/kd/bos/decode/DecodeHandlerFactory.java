// Stand-in for the platform's rule text decoding: tells the client which control holds encoded rule text (recorded).
package kd.bos.decode;

import kd.bos.form.IClientViewProxy;

public class DecodeHandlerFactory {
    /** Tells the client which designer control holds encoded texts (recorded). */
    public static void sendDesignerEncodingElements(String key, IClientViewProxy proxy) {
        proxy.invokeControlMethod(key, "designerEncoding");
    }

    public static void sendRuleEncodingElements(String key, IClientViewProxy proxy) {
        proxy.invokeControlMethod(key, "ruleEncoding");
    }
}
