/*
 * Checks Chart against two fixed rows: a static chart's defaults, a live chart following its
 * signal, and what each mark builder keeps, drops or prefers. It also covers stacking groups and
 * the Plottable and ColorKey instances. The shared rows, accessors and two prebuilt marks are
 * reused across tests, and the helpers unwrap a Maybe or apply an encoding to one row.
 */
package kyo

import kyo.Chart.*
import kyo.Maybe.*
import scala.language.implicitConversions

class ChartTest extends munit.FunSuite:
    enum Kind derives CanEqual:
        case Fruit, Nut

    final case class Row(name: String, value: Double, kind: Kind) derives CanEqual

    /**
     * apple is 3.0 and a Fruit, pecan is 2.5 and a Nut; every number below is traced from these
     * two rows.
     */
    val rows                  = Seq(Row("apple", 3.0, Kind.Fruit), Row("pecan", 2.5, Kind.Nut))
    val (apple, pecan)        = (rows(0), rows(1))
    val name: Row => String   = _.name
    val value: Row => Double  = _.value
    val kind: Row => Kind     = _.kind
    val half: Row => Double   = _ => 0.5
    /**
     * These are built once with no optional accessors; the first test compares them by equality,
     * and the bar test reads their defaults.
     */
    val bar: Mark[Row]        = Chart.bar[Row, String, Double, String](x = name, y = value)
    val line: Mark[Row]       = Chart.line[Row, String, Double, String](x = name, y = value)

    /**
     * Turns an Absent into a test failure with a message instead of a MatchError.
     */
    def get[B](maybe: Maybe[B]): B = maybe match
        case Present(v) => v
        case Absent     => fail("Absent")
    def position[B](encoding: Encoding[Row, B], row: Row): Double = encoding.plottable.toDouble(encoding.accessor(row))
    /**
     * For an encoding whose accessor yields a Maybe; an Absent value fails the test through get.
     */
    def present[B](encoding: EncodingMaybe[Row, B], row: Row): Double =
        encoding.plottable.toDouble(get(encoding.accessor(row)))
    def tick[B](encoding: Encoding[Row, B], row: Row): String     = encoding.plottable.formatTick(encoding.accessor(row))
    /**
     * Requires a Present colour encoding and casts its tag to a function from the raw value to key
     * text.
     */
    def colorKey(encoding: Maybe[Encoding[Row, Any]], row: Row): String =
        val color = get(encoding)
        color.tag.asInstanceOf[Any => String](color.accessor(row))

    test("a static chart holds the rows, the marks in order and every default") {
        val chart = Chart(rows, bar, line)
        assertEquals(chart.data, DataSource.Static(Chunk.from(rows)))
        assertEquals(chart.marks.toList, List(bar, line))
        assertEquals(chart.chartSize, (640, 480))
        assertEquals(chart.theme.palette, ColorPalette.Default)
        assertEquals(chart.theme.fontWeight, Style.FontWeight.Normal)
        assertEquals(
            (chart.xAxisCfg, chart.yAxisCfg, chart.legendCfg, chart.animateCfg),
            (AxisConfig.default, AxisConfig.default, LegendConfig.default, AnimateConfig.default)
        )
        assertEquals((chart.interactionCfg, chart.a11y, chart.marginsCfg), (InteractionConfig.default, A11y.default, Margins.default))
    }

    test("a live chart reads each value its signal holds, as a Chunk") {
        val signal = Signal.Ref[Seq[Row]](rows)
        val chart  = Chart(signal, bar)
        // The set comes only after the chart is built; seeing one row proves the chart reads the
        // signal when asked, not a copy.
        signal.set(rows.take(1))
        chart.data match
            case DataSource.Live(live) => assertEquals(live.current, Chunk.from(Seq(apple)))
            case other                 => fail(s"not live: $other")
    }

    test("bar: encodings compute from a row; supplied accessors are Present, omitted ones Absent") {
        // Every optional accessor is supplied here; the cast reaches the Bar fields.
        val full = Chart.bar(x = name, y = value, color = kind, opacity = half, label = name, tooltip = name)
            .asInstanceOf[Mark.Bar[Row]]
        assertEquals((tick(full.x, apple), position(full.y, pecan)), ("apple", 2.5))
        assertEquals(colorKey(full.color, pecan), "Nut")
        assertEquals((get(full.opacity)(apple), get(full.label)(apple), get(full.tooltip)(pecan)), (0.5, "apple", "pecan"))
        val plain = bar.asInstanceOf[Mark.Bar[Row]]
        assertEquals((plain.color, plain.opacity, plain.label, plain.tooltip), (Absent, Absent, Absent, Absent))
        assertEquals(plain.stack, Stack.none[Row])
        val explicit = Chart.bar[Row, String, Double, String](x = name, y = value, label = Unset.accessor)
        assertEquals(explicit.asInstanceOf[Mark.Bar[Row]].label, Absent)
    }

    test("line: y is always Present; curve and defined are kept") {
        val defined: Row => Boolean = _.value > 2.8
        val mark = Chart.line[Row, String, Double, String](x = name, y = value, curve = Curve.step, defined = defined)
            .asInstanceOf[Mark.Line[Row]]
        assertEquals(present(mark.y, pecan), 2.5)
        assertEquals(mark.curve, Curve.step)
        // apple at 3.0 is above 2.8 and pecan at 2.5 is not, so defined gives true, then false.
        assertEquals((get(mark.defined)(apple), get(mark.defined)(pecan)), (true, false))
    }

    test("area: single y, band y0 / y1, stacked by a grouping or normalized") {
        val low: Row => Double = _.value - 1
        val single = Chart.area[Row, String, Double, String](x = name, y = value).asInstanceOf[Mark.Area[Row]]
        // area's y is itself a Maybe holding the encoding, so it is unwrapped once before present
        // reads apple's 3.0.
        val y = get(single.y)
        assertEquals(present(y, apple), 3.0)
        assert(single.y0 == Absent && single.y1 == Absent)
        // A band sets y0 and y1 and leaves y Absent; low gives apple 3.0 - 1 = 2.0, against y1's
        // 3.0.
        val band = Chart.area[Row, String, Double, String](x = name, y0 = low, y1 = value).asInstanceOf[Mark.Area[Row]]
        val (y0, y1) = (get(band.y0), get(band.y1))
        assert(band.y == Absent)
        assertEquals((position(y0, apple), position(y1, apple)), (2.0, 3.0))
        val stacked = Chart.area(x = name, y = value, color = kind, stack = Chart.by(kind)).asInstanceOf[Mark.Area[Row]]
        assertEquals(get(stacked.stack.colorBy).asInstanceOf[Row => Kind](pecan), Kind.Nut)
        val normalized = Chart.area[Row, String, Double, String](x = name, y = value, stack = Stack.normalize)
        assertEquals(normalized.asInstanceOf[Mark.Area[Row]].stack.normalize, true)
    }

    test("point: size wins over sizePx, sizePx is kept alone, symbol is kept") {
        val big: Row => Double         = _ => 9.0
        val circle: Row => Chart.Symbol = _ => Chart.Symbol.Circle
        // size and sizePx are both given: size is kept with apple's 0.5, and sizePx is dropped.
        val both = Chart.point[Row, String, Double, String](x = name, y = value, size = half, sizePx = big, symbol = circle)
            .asInstanceOf[Mark.Point[Row]]
        assertEquals((get(both.size)(apple), both.sizePx, get(both.symbol)(apple)), (0.5, Absent, Chart.Symbol.Circle))
        val px = Chart.point[Row, String, Double, String](x = name, y = value, sizePx = big).asInstanceOf[Mark.Point[Row]]
        assertEquals((px.size, get(px.sizePx)(apple)), (Absent, 9.0))
    }

    test("rule: every RuleValue kind is kept and an omitted side is Absent") {
        // One value of each RuleValue case, with Styled used twice to cover both a line style and
        // a number.
        val values = Seq(
            RuleValue.Constant(1.0),
            RuleValue.Range(Present(1.0), Absent),
            RuleValue.Labeled(2.0, "target"),
            RuleValue.Band(1.0, 2.0, Present("band")),
            RuleValue.Styled(3.0, Present(Style.LineStyle.Dashed)),
            RuleValue.Styled(3.0, Present(2))
        )
        values.foreach { v =>
            // Each value is passed as y alone: x must come back Absent, and y must hold the same
            // value.
            val mark = Chart.rule[Row, Double](y = v).asInstanceOf[Mark.Rule[Row]]
            assertEquals((mark.x, mark.y), (Absent, Present(v)))
        }
        assertEquals(Chart.rule[Row, Double](x = RuleValue.Constant(1.0)).asInstanceOf[Mark.Rule[Row]].y, Absent)
    }

    test("text keeps the label accessor and anchor; errorBar shares one Plottable and keeps the cap width") {
        val text = Chart.text[Row, String, Double, String](x = name, y = value, label = name, anchor = TextAnchor.End)
            .asInstanceOf[Mark.Text[Row]]
        assertEquals((text.label(pecan), text.anchor), ("pecan", TextAnchor.End))
        val low: Row => Double  = _.value - 1
        val high: Row => Double = _.value + 1
        // low and high are the value minus and plus one, so apple gives 3.0, 2.0 and 4.0.
        val error = Chart.errorBar[Row, String, Double, String](x = name, y = value, low = low, high = high, capWidth = 4.0)
            .asInstanceOf[Mark.ErrorBar[Row]]
        assertEquals((position(error.y, apple), position(error.low, apple), position(error.high, apple)), (3.0, 2.0, 4.0))
        // eq checks reference identity: all three encodings must share one Plottable instance, not
        // three equal ones.
        assert(error.y.plottable eq error.low.plottable)
        assert(error.y.plottable eq error.high.plottable)
        assertEquals(error.capWidth, 4.0)
    }

    test("grouping keeps its accessor and normalize flag") {
        // normalize = true is kept next to the accessor; Stack.none and Stack.normalize both have
        // no accessor and differ only in the flag.
        val grouping = Chart.by(kind, normalize = true)
        assertEquals((get(grouping.colorBy).asInstanceOf[Row => Kind](apple), grouping.normalize), (Kind.Fruit, true))
        assertEquals((Stack.none[Row].colorBy, Stack.none[Row].normalize), (Absent, false))
        assertEquals((Stack.normalize.colorBy, Stack.normalize.normalize), (Absent, true))
    }

    test("Plottable gives positions and tick text for each built-in type and the fallback") {
        // One second past the epoch is positioned as 1000.0, that is in milliseconds, and its tick
        // is in ISO-8601 form.
        val second = Instant(java.time.Instant.ofEpochSecond(1))
        // A whole Double drops its fraction in tick text, 3.0 giving 3, while 2.5 stays 2.5.
        assertEquals((Plottable.double.toDouble(2.5), Plottable.double.formatTick(3.0), Plottable.double.formatTick(2.5)), (2.5, "3", "2.5"))
        assertEquals((Plottable.int.toDouble(4), Plottable.int.formatTick(4)), (4.0, "4"))
        assertEquals((Plottable.long.toOrdinal(5L), Plottable.long.formatTick(5L)), (5.0, "5"))
        assertEquals((Plottable.string.toDouble("a"), Plottable.string.formatTick("a")), (0.0, "a"))
        assertEquals((Plottable.instant.toDouble(second), Plottable.instant.formatTick(second)), (1000.0, "1970-01-01T00:00:01Z"))
        // The Any fallback turns numbers into positions and puts the String and the Boolean at
        // 0.0.
        assertEquals(Seq[Any](2.0, 3, 4L, "x", true).map(Plottable.any.toDouble), Seq(2.0, 3.0, 4.0, 0.0, 0.0))
        assertEquals(Seq[Any](2.0, 0.125, 3, "x", true, second).map(Plottable.any.formatTick), Seq("2", "0.125", "3", "x", "true", "1970-01-01T00:00:01Z"))
    }

    test("ColorKey keys the built-in types, other CanEqual types by toString, and rejects the rest") {
        // Keys are text: a Double key drops its fraction like a tick, and an enum case gives its
        // name.
        assertEquals(
            Seq(
                summon[ColorKey[String]].identity("a"),
                summon[ColorKey[Double]].identity(2.0),
                summon[ColorKey[Int]].identity(3),
                summon[ColorKey[Long]].identity(4L),
                summon[ColorKey[Boolean]].identity(true),
                summon[ColorKey[Kind]].identity(Kind.Nut)
            ),
            Seq("a", "2", "3", "4", "true", "Nut")
        )
        // typeCheckErrors compiles the snippet while the tests compile, so Plain, having no
        // CanEqual, must fail to summon a ColorKey with this message.
        val errors = compiletime.testing.typeCheckErrors("class Plain; summon[Chart.ColorKey[Plain]]")
        assert(errors.exists(_.message.contains("Chart: unsupported colour field type")), errors)
    }
end ChartTest
