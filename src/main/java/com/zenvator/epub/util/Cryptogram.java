/*
 * Turns a string into a letter code and back, with no key. encrypt_string pads the text with ten
 * '0' characters and turns each character into hex digits. It then splits the digits into two
 * halves with str_split, reverses each half, shifts every digit into a letter by its position, and
 * appends "==". decrypt_string undoes these steps in reverse order and drops the padding. Both
 * sides must use the same shift rule and the same ceil-of-half split point, or the halves will not
 * line up.
 */
package com.zenvator.epub.util;

public class Cryptogram {

    /**
     * Splits into ceil(n/len) pieces of len characters, with the last piece holding the remainder.
     * For example, n = 10 and len = 4 gives "abcd", "efgh", "ij"; when n divides evenly, as with n
     * = 8, the last piece is a full 4. An empty string gives an empty array.
     */
    public static String[] str_split(String Str,int len)//表示把字串S[n]切成 每len個字 為一個長度
    {
        int n = Str.length();//獲取字串長度
        int Count= (int) Math.ceil(n * 1.0f / len* 1.0f );//求取數量

        String[] NewStr = new String[Count];
        String buffer=Str;
        for (int i=0;i<Count;i++)
        {
            if (i == Count - 1)
            {
                int LeftLen=n%len;
                if (LeftLen==0)
                {
                    LeftLen=len;
                }
                NewStr[i] = buffer.substring(0,LeftLen);
            }
            else
            {
                NewStr[i] = buffer.substring(0,len);
                buffer = buffer.substring(len);
            }
        }
        return NewStr;
    }



    private static String asc2hex(String Str)//每個字元轉成16進位字串
    {
        int n = Str.length();
        String ret_str="";
        for(int i=0;i<n;i++)
        {
            ret_str += Integer.toHexString(Str.charAt(i));
        }

        return ret_str;
    }

    private static String hex2asc(String hex)//每兩個16進位字轉回一個字元
    {
        int n = hex.length();
        String ret_str="";
        for(int i=0;i<n;)
        {
            // Reads two hex digits per character, so "30" gives back '0' (48); the input is
            // expected to have an even length, or substring runs past the end.
            ret_str += (char)Integer.parseInt(hex.substring(i,i+2), 16);
            i=i+2;
        }

        return ret_str;
    }

    //加密
    public static String encrypt_string(String str)  {
        //在要加密的字串尾端加上10個'0'
        String buffer = str;
        String random_tail = "0";
        // The ten padding characters make the hex string at least 20 digits long, so the split
        // below always gives exactly two halves and buf[1] exists.
        for (int i=0;i<10;i++)
        {
            buffer += random_tail;
        }

        //轉成16進位字串
        String hex = asc2hex(buffer);


        int n = hex.length();

        //分成前、後半段
        int Half_Len= (int) Math.ceil(n * 1.0f / 2* 1.0f );
        String[] buf=str_split(hex,Half_Len);

        //前後半字串做反向
        buf[0]= (new StringBuffer(buf[0])).reverse().toString();
        buf[1]= (new StringBuffer(buf[1])).reverse().toString();

        //每個字加一定的大小 (65 + 位置 % 3)
        int Len =hex.length();
        String buffer2 = buf[0]+buf[1];
        StringBuffer one_str = new StringBuffer(buffer2);
        for (int n1 = 0; n1 < Len; n1++)
        {
            // The shift is 65, 66 or 67 by position mod 3, so digit 3 at position 0 becomes 'D'
            // (68) and digit 0 at position 1 becomes 'B' (66); digits 0-9 land in 'A'..'L'.
            int changeVar = (n1 % 3);
            changeVar = 65 + changeVar;

            int n2 = Integer.parseInt(String.valueOf(buffer2.charAt(n1)));
            int ascii = changeVar + n2;

            char c = (char)ascii;
            String ret_str = String.valueOf(c);
            one_str.replace(n1,n1+1,ret_str);
        }


        String final_str = one_str.toString();

        // decrypt_string strips the last two characters unread, so this suffix must stay exactly
        // two characters long.
        final_str+="==";

        return final_str.toUpperCase();
    }

    //解密
    public static String decrypt_string(String key) {
     // 1. 將要解密的字串去除最後兩碼的等於號
        key = key.toUpperCase();
        // Drops the two trailing characters that encrypt_string wrote as "==", whatever they are.
        key = key.substring(0,key.length()-2);
        int Len = key.length();

     // 2. 將解密字串每個字減去一定的大小 (65 + 位置 % 3)
        String one_str = key;
        StringBuffer str = new StringBuffer(one_str);
        for (int n = 0; n < Len; n++)
        {
            int changeVar = (n % 3);
            changeVar = 65 + changeVar;
            // Subtracts the same position-based shift that encrypt_string added: 'D' at position 0
            // gives 68 - 65 = 3, written back as the digit "3".
            int n2 = one_str.charAt(n) - changeVar;
            String ret_str = String.valueOf(n2);
            str.replace(n, n + 1, ret_str);
        }

        one_str=str.toString();

//       3. 以長度之一半，拆成前後兩段字串
        String[] buf=str_split(one_str, (int)Math.ceil(Len * 1.0f / 2* 1.0f ));
       //4. 將兩段字串，做反向
        buf[0]=(new StringBuffer(buf[0])).reverse().toString();
        buf[1]=(new StringBuffer(buf[1])).reverse().toString();
        //將兩段再合併一起

        StringBuffer final_str = new StringBuffer();
        final_str.append(buf[0]);
        for (int i = 1; i < buf.length; i++) {
            final_str.append("");
            final_str.append(buf[i]);
        }

      //將16進位字串轉回文字，並去除尾端的10個'0'
        String result = hex2asc(final_str.toString());
        // The last ten characters are the '0' padding added before encoding.
        return result.substring(0, result.length() - 10);
    }



//計算每個字元二進位中1的個數奇偶，結果未使用，回傳空字串
public static String stringToHex(String str) {
    StringBuffer sb = new StringBuffer();
    for(int i=0;i<str.length();i++){
        char c = str.charAt(i);
        String  BinaryString = new String(Integer.toBinaryString(str.charAt(i))); //轉換2進位

        int count=0;
        for(int j=0;j < BinaryString.length();j++){
            if(BinaryString.charAt(j)=='1'){
                count++;// 計算1的個數
            }
        }
        // count%2 is the parity of set bits: 'A' is 1000001, which has two ones and gives 0.
        int addV= count%2;
    }

    return sb.toString();
}


}
