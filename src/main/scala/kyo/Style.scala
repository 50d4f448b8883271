package kyo

object Style:
    /** A colour as 0xRRGGBB and an opacity in percent (100 is opaque). */
    final case class Color(rgb: Int, opacity: Int) derives CanEqual

    enum FontWeight derives CanEqual:
        case Normal

    enum LineStyle derives CanEqual:
        case Solid, Dashed, Dotted
end Style

object ColorPalette:
    /** The series colours in order; each takes the opacity in percent. */
    val Default: Seq[Int => Style.Color] =
        Seq(0x1f77b4, 0xff7f0e, 0x2ca02c, 0xd62728, 0x9467bd, 0x8c564b).map(rgb => opacity => Style.Color(rgb, opacity))
end ColorPalette
