/*
 * Answers device-environment questions by comparing the reported CPU ABIs and the text of files
 * against marker strings, returning true on the first match. Every string literal is rebuilt at
 * runtime by decodeString from a char array and a key. Read errors are swallowed, so a missing or
 * unreadable file makes a check answer false.
 */
package com.netease.mobsec.xt;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class EnvChecker {
    /**
     * Decoded once during class initialisation; decodeString fills the passed array in place and
     * wraps that same array.
     */
    public static final String textA = decodeString(new char[]{
    },"");
    public static final String textB = decodeString(new char[]{
    },"");
    public static final String textC = decodeString(new char[]{
    },"");
    public static final String textD = decodeString(new char[]{
    },"");
    /**
     * Checks run in order and stop at the first hit: a substring of CPU_ABI, then of CPU_ABI2,
     * then an exact match in SUPPORTED_ABIS, and last a file scan.
     */
    public static boolean checkCpuAbi(){
        boolean ret = false;
        if((!TextUtils.isEmpty(Build.CPU_ABI)) && Build.CPU_ABI.contains(decodeString(new char[]{},""))){
            return true;
        }
        if((!TextUtils.isEmpty(Build.CPU_ABI2)) && Build.CPU_ABI2.contains(decodeString(new char[]{},""))){
            return true;
        }
        // SUPPORTED_ABIS exists only from API 21, so reading it on older releases would throw
        // NoSuchFieldError.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            for ( String ii : Build.SUPPORTED_ABIS){
                if((!TextUtils.isEmpty(ii)) && ii.equals(decodeString(new char[]{},""))) return true;
            }
        }

        RandomAccessFile reader = null;
        try {
            // RandomAccessFile.readLine widens each byte to a char, so the markers match only
            // byte-for-byte text.
            reader = new RandomAccessFile(decodeString(new char[]{},""), decodeString(new char[]{},""));
            String line;
            while( (line = reader.readLine()) != null){
                // only the first matching line is inspected
                if(line.contains(decodeString(new char[]{},""))){
                    // Both markers must be on the same line, the first one that holds the outer
                    // marker.
                    if(line.contains(decodeString(new char[]{},""))){
                        ret = true;
                    }
                    break;
                }
            }
        } catch (Exception e){
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (Exception e1){

                }
            }
        }

        return ret;
    }

    /**
     * Scans the file until one line contains any of three markers, and returns false if none does.
     */
    public static boolean checkProcFile(){
        boolean ret = false;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(decodeString(new char[]{},""))));
            while (true){
                String line = br.readLine();
                if(line == null) break;
                if(line.contains(decodeString(new char[]{},""))){
                    ret = true;
                    break;
                }
                if(line.contains(decodeString(new char[]{},""))){
                    ret = true;
                    break;
                }
                if(line.contains(decodeString(new char[]{},""))){
                    ret = true;
                    break;
                }
            }
        } catch (Exception e){
        } finally {
            if(br != null){
                try {
                    br.close();
                } catch (Exception e1){

                }
            }
        }
        return ret;
    }
    
    /**
     * Each char is decoded on its own with key char i % len; chars above 0xff keep their high byte
     * and XOR only the low one, so 0x1234 with key char 0x0141 gives 0x1275.
     */
    public static String decodeString(char[] array,String key){
        int len = key.length();
        for (int i = 0; i < array.length; i++) {
            char en = array[i];
            if (en > 0xff) {//双字节
                char k = key.charAt(i % len);
                char kl = (char) (k & 0xff);
                array[i] = (char) ((en ^ kl)&0xffff);
            } else {//单字节
                // rotate right by 1, add/xor index, add 170, mix, subtract 86, rotate right by 3, xor key
                int b1 = ((en >> 1) | (en << 7)) & 0xff;
                // The addition wraps mod 256, and any bits the XOR sets above 0xff are masked off
                // on the next line.
                int b2 = ((b1 + i) & 0xff) ^ i;
                int b3 = ((b2 & 0xff) + 170) & 0xff;
                // Both shifted parts have no bits in common, so the XOR acts as an 8-bit rotate
                // right by 1: 170 becomes 85.
                int b4 = (((b3 >> 1) & 0xff) ^ ((b3 << 7) & 0xff)) & 0xff;
                int b5 = (b4 - 86) & 0xff;
                int b6 = (((b5 >> 3) & 0xff) | ((b5 << 5) & 0xff)) & 0xff;
                int b7 = b6 ^ key.charAt(i % len);

                // Only the low byte is kept, so the key char's high byte has no effect.
                array[i] = (char) (b7 & 0xff);
            }
        }
        return new String(array);
    }
}
