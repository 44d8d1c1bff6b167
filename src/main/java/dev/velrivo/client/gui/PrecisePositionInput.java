/*
 * Parses and formats decimal numbers for text fields: parsing accepts a comma or a point as the
 * decimal separator and rejects values beyond a magnitude limit, while formatting rounds to nine
 * decimals but keeps at least three.
 */
package dev.velrivo.client.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.OptionalDouble;
import java.util.regex.Pattern;

final class PrecisePositionInput {
    static final int DISPLAY_DECIMAL_PLACES = 9;
    /**
     * Optional sign, then digits with an optional fraction or a bare fraction such as ".5";
     * exponents like "1e3" do not match.
     */
    private static final Pattern DECIMAL = Pattern.compile(
            "[+-]?(?:\\d+(?:[.,]\\d*)?|[.,]\\d+)"
    );

    private PrecisePositionInput() {
    }

    static OptionalDouble parse(String text, double maximumMagnitude) {
        if (text == null) {
            return OptionalDouble.empty();
        }
        var normalized = text.trim();
        if (!DECIMAL.matcher(normalized).matches()) {
            return OptionalDouble.empty();
        }
        try {
            double value = Double.parseDouble(normalized.replace(',', '.'));
            // The limit is inclusive: a value equal to maximumMagnitude is accepted.
            if (!Double.isFinite(value) || Math.abs(value) > maximumMagnitude) {
                return OptionalDouble.empty();
            }
            // Both zeros compare equal to -0.0D, so either comes back as positive zero.
            return OptionalDouble.of(value == -0.0D ? 0.0D : value);
        } catch (NumberFormatException ignored) {
            return OptionalDouble.empty();
        }
    }

    static String format(double value) {
        if (!Double.isFinite(value)) {
            return "0.000";
        }
        var rounded = BigDecimal.valueOf(value)
                .setScale(DISPLAY_DECIMAL_PLACES, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        var text = rounded.toPlainString();
        int point = text.indexOf('.');
        if (point < 0) {
            return text + ".000";
        }
        int fraction = text.length() - point - 1;
        return text + "0".repeat(Math.max(0, 3 - fraction));
    }
}
