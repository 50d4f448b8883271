package kyo

/** Stand-in for the effect library's `Maybe`: an optional value, `Present` or `Absent`. */
enum Maybe[+A] derives CanEqual:
    case Present(value: A)
    case Absent
