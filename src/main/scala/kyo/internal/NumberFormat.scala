package kyo.internal

object NumberFormat:
    /** Tick text of a number: a whole number with no fraction (3.0 gives "3"), any other as its shortest decimal (2.5 gives "2.5"). */
    def double(value: Double): String =
        if value.isNaN || value.isInfinite then value.toString
        else java.math.BigDecimal(value.toString).stripTrailingZeros.toPlainString
end NumberFormat
