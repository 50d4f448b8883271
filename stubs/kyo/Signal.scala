package kyo

/**
 * Stand-in for the effect library's `Signal`: a value that can change, read when it is needed. A
 * mapped signal applies its function to the source's value each time it is read.
 */
abstract class Signal[A]:
    def current: A

    def map[B](f: A => B)(using CanEqual[B, B], Frame): Signal[B] =
        val source = this
        new Signal[B]:
            def current: B = f(source.current)
end Signal

object Signal:
    /** A signal whose value is changed by `set`. */
    final class Ref[A](initial: A) extends Signal[A]:
        @volatile private var value: A = initial
        def current: A                 = value
        def set(next: A): Unit         = value = next
    end Ref
end Signal
