/*
 * Computes and verifies Luhn check digits for digit strings.
 */
package com.ralrero.lib.level1;

public class CheckDigit {

    public static boolean luhnCheck(String strIn) {
        if (strIn == null || strIn.isEmpty()) return false;

        // The last character is taken as the check digit and compared against the digit recomputed
        // from the rest. A one-character string recomputes "0" from an empty payload.
        final char c = strIn.charAt(strIn.length() - 1);
        final String strInCpy = strIn.substring(0, strIn.length() - 1);
        final String validatorCal = CheckDigit.calculateCheckDigit(strInCpy);

        if (c == validatorCal.charAt(0)) return true;

        return false;
    }


    public static String calculateCheckDigit(String strIn) {
        if (strIn == null) return null;

        int[] nums = new int[strIn.length()];
        for (int i = 0; i < strIn.length(); i++) {
            nums[i] = Character.getNumericValue(strIn.charAt(i));
        }

        // Doubling starts at the payload's rightmost digit, because the check digit will sit to
        // its right. A doubled value of 10 or more loses 9, which equals summing its two digits.
        for (int i = nums.length - 1; i >= 0; i -= 2) {
            nums[i] += nums[i];
            if (nums[i] >= 10) {
                nums[i] = nums[i] - 9;
            }
        }

        int sum = 0;
        for (int i = 0; i < nums.length; i++) {
            sum += nums[i];
        }

        // The last digit of sum*9 equals (10 - sum%10) % 10. Example: "7992739871" sums to 67, and
        // 67*9 = 603 gives "3".
        String tmpStr = (sum * 9) + "";

        tmpStr = tmpStr.substring(tmpStr.length() - 1);

        return tmpStr;
    }
}
