package kyo

/** Stand-in for the effect library's `Chunk`: an immutable indexed sequence. */
opaque type Chunk[+A] <: IndexedSeq[A] = IndexedSeq[A]

object Chunk:
    def from[A](values: Seq[A]): Chunk[A] = values.toIndexedSeq

    given [A](using CanEqual[A, A]): CanEqual[Chunk[A], Chunk[A]] = CanEqual.derived
end Chunk
