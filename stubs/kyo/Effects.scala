package kyo

/**
 * Stand-ins for the effect library's call-site `Frame`, its pending type `A < S`, its `Async`
 * effect and its `ConcreteTag`. The effect system is not rebuilt here: `A < S` is just an `A`.
 */
final class Frame

object Frame:
    given Frame = Frame()

type <[A, S] = A

sealed trait Async

/** A plain tag of a type. */
final class ConcreteTag[A]

object ConcreteTag:
    given [A]: ConcreteTag[A] = ConcreteTag[A]()
