// Stand-in for the app's Base64 helper: the error a decode may throw.
package com.ixletia.StarWarrior.app.util;

public class Base64DecoderException extends Exception {
}
