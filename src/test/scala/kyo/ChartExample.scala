/*
 * Runs as a program: three sales rows feed a static chart whose bar, line and point encodings are
 * applied row by row through show. A signal-backed chart is then read after its signal changes,
 * and a drag item is printed as JSON.
 */
package kyo

import kyo.Maybe.*
import scala.language.implicitConversions

/** Builds a static and a live chart from a few rows and prints what their marks compute. Run: `mvn -B -q test-compile exec:java`. */
object ChartExample:
    final case class Sale(month: String, amount: Double, region: String) derives CanEqual

    def main(args: Array[String]): Unit =
        val sales = Seq(Sale("Jan", 120.0, "north"), Sale("Feb", 95.5, "south"), Sale("Mar", 143.0, "north"))
        // Optional accessors are passed as function values: named, or a lambda with a type ascription.
        val region: Sale => String = _.region
        val marks = Seq(
            Chart.bar(x = (_: Sale).month, y = _.amount, color = region, label = ((s: Sale) => s"${s.amount}"): (Sale => String)),
            Chart.line[Sale, String, Double, String](x = _.month, y = _.amount, curve = Chart.Curve.monotoneX),
            Chart.point[Sale, String, Double, String](x = _.month, y = _.amount, size = ((s: Sale) => s.amount / 10): (Sale => Double))
        )
        val chart = Chart(sales, marks*)
        println(s"static chart ${chart.chartSize._1} x ${chart.chartSize._2}, ${chart.marks.size} marks")
        chart.marks.foreach {
            // @unchecked is needed because Sale is erased at run time, so each case checks only
            // the mark's class.
            case bar: Chart.Mark.Bar[Sale] @unchecked =>
                sales.foreach { sale =>
                    val color = bar.color match
                        // The cast treats the tag as turning the region into key text; with no
                        // colour accessor a dash is printed instead.
                        case Present(c) => c.tag.asInstanceOf[Any => String](c.accessor(sale))
                        case Absent     => "-"
                    println(s"  bar   ${show(bar.x, sale)} -> ${show(bar.y, sale)}  colour key $color")
                }
            case line: Chart.Mark.Line[Sale] @unchecked =>
                sales.foreach(sale => println(s"  line  ${show(line.x, sale)} -> ${line.y.accessor(sale)}  curve ${line.curve}"))
            case point: Chart.Mark.Point[Sale] @unchecked =>
                sales.foreach { sale =>
                    val size = point.size match
                        case Present(f) => f(sale).toString
                        case Absent     => "-"
                    println(s"  point ${show(point.x, sale)} size $size")
                }
            case other => println(s"  $other")
        }

        val live   = Signal.Ref[Seq[Sale]](sales)
        val series = Chart(live, Chart.bar[Sale, String, Double, String](x = _.month, y = _.amount))
        // The change comes after the chart is built, so the printed months include Apr only if the
        // chart reads the signal rather than copying the rows.
        live.set(sales :+ Sale("Apr", 88.25, "south"))
        series.data match
            case Chart.DataSource.Live(signal) => println(s"live chart data after change: ${signal.current.map(_.month).mkString(", ")}")
            case other                         => println(other)

        val item = Drag.Item.Text(Map(Drag.MediaType("text/plain") -> "Jan 120", Drag.MediaType("text/csv") -> "Jan,120"))
        // Printed as an object keyed by the case name Text, holding each media type's text under
        // representations.
        println(s"drag item JSON: ${ujson.write(DragSchemas.item.write(item))}")
    end main

    /** The value's axis position and tick text. */
    private def show[A, B](encoding: Chart.Encoding[A, B], row: A): String =
        // A String axis value such as Jan has position 0.0 under Plottable.string, so it prints as
        // Jan (0.0).
        val v = encoding.accessor(row)
        s"${encoding.plottable.formatTick(v)} (${encoding.plottable.toDouble(v)})"
end ChartExample
