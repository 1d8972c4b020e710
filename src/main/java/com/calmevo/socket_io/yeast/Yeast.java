/*
 * Encodes epoch milliseconds as base-64 strings and decodes them back. yeast() keeps the last time
 * string and a counter in shared static state. When the time string repeats, it appends "." and
 * the encoded counter.
 */
package com.calmevo.socket_io.yeast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates short, URL-safe ids from the current time; ids generated within the same
 * millisecond get an increasing counter suffix.
 */
public final class Yeast {

    private Yeast() {
    }

    private static char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".toCharArray();
    private static int length = alphabet.length;
    private static String prev;
    private static int seed = 0;
    private static Map<Character, Integer> map = new HashMap<>(length);

    static {
        for (int i = 0; i < length; i++) {
            map.put(alphabet[i], i);
        }
    }

    public static long decode(String s) {
        char[] chars = s.toCharArray();
        long result = 0;
        for (char c : chars) {
            // Horner's rule: "10" gives 1*64+0 = 64. A character outside the alphabet makes
            // map.get return null, and unboxing it throws.
            result = result * length + map.get(c);
        }
        return result;
    }

    public static String encode(long num) {
        StringBuilder stringBuilder = new StringBuilder();
        do {
            // Digits are prepended lowest first, so 64 becomes "10". The do-while still emits "0"
            // for zero.
            stringBuilder.insert(0, alphabet[(int) (num % length)]);
            num /= length;
        } while (num > 0);
        return stringBuilder.toString();
    }

    public static String yeast() {
        String now = encode(new Date().getTime());
        if (!now.equals(prev)) {
            seed = 0;
            prev = now;
            return now;
        } else {
            // The first repeat in a millisecond gets ".0", the next ".1".
            return now + "." + encode(seed++);
        }
    }

}
