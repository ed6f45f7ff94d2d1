/*
 * Rounds the absolute amount to cents, writes the yuan four digits at a time from the lowest group
 * up, then adds 角 and 分, and puts 负 in front for a negative input.
 */
package site.diteng.common.accounting.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Writes an amount in Chinese capital numerals, e.g. 1203.5 -> 壹仟贰佰零叁元伍角 (below one yuan it starts with 元). */
public class MoneyConvertToChinese {
    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String[] UNITS = { "", "拾", "佰", "仟" };
    private static final String[] SECTIONS = { "", "万", "亿", "万亿" };

    public static String convert(double amount) {
        // Rounding is half up at two places, so 0.125 gives 13 cents; the sign is dropped here and
        // comes back only at the return.
        long cents = BigDecimal.valueOf(Math.abs(amount)).setScale(2, RoundingMode.HALF_UP)
                .movePointRight(2).longValue();
        long yuan = cents / 100;
        StringBuilder text = new StringBuilder();
        int section = 0;
        boolean zero = false;
        while (yuan > 0) {
            int part = (int) (yuan % 10000);
            StringBuilder sec = new StringBuilder();
            boolean gap = false;
            for (int i = 0; i < 4; i++) {
                int digit = part % 10;
                part /= 10;
                if (digit == 0) {
                    // A zero below a written digit sets gap, so the next nonzero digit gets 零 in
                    // front; trailing zeros of a group add nothing.
                    gap = sec.length() > 0;
                    continue;
                }
                if (gap)
                    sec.insert(0, '零');
                gap = false;
                sec.insert(0, DIGITS.charAt(digit) + UNITS[i]);
            }
            if (sec.length() > 0) {
                if (zero && text.length() > 0 && text.charAt(0) != '零')
                    text.insert(0, '零');
                text.insert(0, sec + SECTIONS[section]);
            }
            // A group under 1000 needs 零 before the next higher group, e.g. 10005 writes 伍, then
            // 壹万零伍.
            zero = yuan % 10000 < 1000;
            yuan /= 10000;
            section++;
        }
        text.append('元');
        int jiao = (int) (cents % 100 / 10);
        int fen = (int) (cents % 10);
        if (jiao == 0 && fen == 0)
            return (amount < 0 ? "负" : "") + text + "整";
        if (jiao > 0)
            text.append(DIGITS.charAt(jiao)).append('角');
        else if (fen > 0 && text.length() > 1)
            text.append('零');
        if (fen > 0)
            text.append(DIGITS.charAt(fen)).append('分');
        return (amount < 0 ? "负" : "") + text;
    }
}
