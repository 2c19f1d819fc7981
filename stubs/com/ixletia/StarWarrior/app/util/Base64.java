// Stand-in for the app's Base64 helper. The strings the app passes here are hidden on purpose:
// this stand-in decodes nothing and hands its input's bytes back as they are.
package com.ixletia.StarWarrior.app.util;

public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        return s.getBytes();
    }
}
