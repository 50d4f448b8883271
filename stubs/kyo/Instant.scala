package kyo

/** Stand-in for the effect library's `Instant`: a point in time over `java.time.Instant`. */
opaque type Instant = java.time.Instant

object Instant:
    def apply(value: java.time.Instant): Instant = value

    extension (instant: Instant) def toJava: java.time.Instant = instant
end Instant
