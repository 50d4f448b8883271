package kyo

import Style.*
import kyo.Maybe.*

/**
 * The constructor is `private[kyo]`, and in Scala 3 the generated `apply` and `copy` share that
 * access. Outside `kyo`, a `Chart` comes only from `Chart.apply`.
 */
final case class Chart[A] private[kyo] (
    private[kyo] val data: Chart.DataSource[A],
    private[kyo] val marks: Chunk[Chart.Mark[A]],
    private[kyo] val chartSize: (Int, Int),
    private[kyo] val xAxisCfg: Chart.AxisConfig,
    private[kyo] val yAxisCfg: Chart.AxisConfig,
    private[kyo] val yAxisRightCfg: Maybe[Chart.AxisConfig],
    private[kyo] val legendCfg: Chart.LegendConfig,
    private[kyo] val theme: Chart.Theme,
    private[kyo] val xScaleOverride: Maybe[Chart.ScaleOverride],
    private[kyo] val yScaleOverride: Maybe[Chart.ScaleOverride],
    private[kyo] val yScaleRightOverride: Maybe[Chart.ScaleOverride],
    private[kyo] val animateCfg: Chart.AnimateConfig,
    private[kyo] val key: Maybe[String],
    private[kyo] val onHover: Maybe[A => Unit < Async],
    private[kyo] val onSelect: Maybe[A => Unit < Async],
    private[kyo] val tooltip: Maybe[A => String],
    private[kyo] val interactionCfg: Chart.InteractionConfig = Chart.InteractionConfig.default,
    private[kyo] val a11y: Chart.A11y = Chart.A11y.default,
    private[kyo] val isResponsive: Boolean = false,
    private[kyo] val aspectRatio: Maybe[Double] = Absent,
    private[kyo] val marginsCfg: Chart.Margins = Chart.Margins.default
)

object Chart:

    // -- Entry points --

    def apply[A](
        data: Seq[A],
        marks: Mark[A]*
    )(using Frame): Chart[A] =
        build(DataSource.Static(Chunk.from(data)), marks)

    def apply[A](data: Signal[Seq[A]], marks: Mark[A]*)(
        using
        CanEqual[A, A],
        Frame
    ): Chart[A] =
        // Each value the signal emits is converted to a `Chunk` as it arrives; the data is never
        // read once up front.
        build(DataSource.Live(data.map(Chunk.from(_))), marks)

    private def build[A](data: DataSource[A], marks: Seq[Mark[A]]): Chart[A] =
        // Fields left out here (interaction, accessibility, responsiveness, aspect ratio, margins)
        // take the constructor defaults. The default size is 640 by 480.
        new Chart(
            data = data,
            marks = Chunk.from(marks),
            chartSize = (640, 480),
            xAxisCfg = AxisConfig.default,
            yAxisCfg = AxisConfig.default,
            yAxisRightCfg = Absent,
            legendCfg = LegendConfig.default,
            theme = Theme.default,
            xScaleOverride = Absent,
            yScaleOverride = Absent,
            yScaleRightOverride = Absent,
            animateCfg = AnimateConfig.default,
            key = Absent,
            onHover = Absent,
            onSelect = Absent,
            tooltip = Absent
        )

    // -- Sub-configs --

    /** Sentinel for omitted optional mark accessors. Scala has no way to tell a default closure from a supplied one, so the defaults of
      * the mark constructors are the single `Unset.accessor` value and `supplied` checks for it by reference.
      */
    object Unset:
        /**
         * The upper bound lets a `T[A, B]` be used wherever an `A => B` is expected, so supplied
         * accessors go straight into `Present(...)` and into `Maybe[A => ...]` fields without
         * conversion.
         */
        opaque type T[-A, +B] <: (A => B) = A => B
        /**
         * Sentinel shared by every omitted mark accessor. Typed `T[Any, Nothing]` so, by the
         * variance of `T`, the one value fits every `T[A, B]` default. It throws if called, so a
         * constructor must never wrap it in `Present`; each one checks `supplied` first.
         */
        private[kyo] val accessor: T[Any, Nothing] = _ => throw new AssertionError("Unset accessor invoked")

        extension [A, B](t: T[A, B])
            def supplied: Boolean =
                // Reference identity, not behaviour. Any distinct function counts as supplied,
                // even one that behaves like the sentinel. Passing `Unset.accessor` explicitly
                // counts as omitted.
                !(t eq accessor)

        /** A supplied accessor: any function value becomes a `T` as it is. */
        given supply[A, B]: Conversion[A => B, T[A, B]] = f => f

    end Unset

    /** A grouping mode for accessor-based color encoding: `Chart.by(accessor, normalize?)`. */
    final case class Grouping[-A](
        colorBy: Maybe[Any],
        normalize: Boolean
    )
    def by[A, G](
        group: A => G,
        normalize: Boolean = false
    )(using ColorKey[G]): Grouping[A] =
        // The grouping accessor is stored as `Any`, so `G` cannot be recovered from a `Grouping`;
        // only `Present` versus `Absent` and `normalize` are visible.
        Grouping[A](Present(group), normalize)

    /** Grouping constants for bar and area charts. `Chart.Stack.none` is used as the default `stack:` argument on `Chart.bar` /
      * `Chart.area`.
      */
    object Stack:
        /** No grouping. */
        def none[A]: Grouping[A] = Grouping[A](Absent, normalize = false)

        /** Stack series to 100%. */
        val normalize: Grouping[Any] = Grouping[Any](Absent, normalize = true)
    end Stack

    // -- Mark constructors --

    def bar[A, X: Plottable, Y: Plottable, C](
        x: A => X,
        y: A => Y,
        color: Unset.T[A, C] = Unset.accessor,
        stack: Grouping[A] = Stack.none,
        opacity: Unset.T[A, Double] = Unset.accessor,
        label: Unset.T[A, String] = Unset.accessor,
        tooltip: Unset.T[A, String] = Unset.accessor,
        axis: Axis = Axis.Left
    )(
        using
        ColorKey[C],
        Frame
    ): Mark[A] =
        // Bar and error-bar y encodings are total (`Encoding`), unlike line, point and text, which
        // use `EncodingMaybe`.
        Mark.Bar(
            Encoding(x, summon[Plottable[X]], positionalTag[X]),
            Encoding(y, summon[Plottable[Y]], positionalTag[Y]),
            if color.supplied then Present(colorEncoding(color)) else Absent,
            stack,
            if opacity.supplied then Present(opacity) else Absent,
            if label.supplied then Present(label) else Absent,
            if tooltip.supplied then Present(tooltip) else Absent,
            axis
        )

    def line[A, X: Plottable, Y: Plottable, C](
        x: A => X,
        y: A => Y,
        color: Unset.T[A, C] = Unset.accessor,
        curve: Curve = Curve.linear,
        defined: Unset.T[A, Boolean] = Unset.accessor,
        opacity: Unset.T[A, Double] = Unset.accessor,
        label: Unset.T[A, String] = Unset.accessor,
        tooltip: Unset.T[A, String] = Unset.accessor,
        axis: Axis = Axis.Left
    )(
        using
        ColorKey[C],
        Frame
    ): Mark[A] =
        Mark.Line(
            Encoding(x, summon[Plottable[X]], positionalTag[X]),
            EncodingMaybe.fromTotal(y, summon[Plottable[Y]], positionalTag[Y]),
            if color.supplied then Present(colorEncoding(color)) else Absent,
            curve,
            if defined.supplied then Present(defined) else Absent,
            if opacity.supplied then Present(opacity) else Absent,
            if label.supplied then Present(label) else Absent,
            if tooltip.supplied then Present(tooltip) else Absent,
            axis
        )

    /** Area mark — three accessor modes:
      *
      *   - Single AreaY: `area(x, y = f)`
      *   - Dual AreaY (y0/y1): `area(x, y0 = lower, y1 = upper)`
      *   - Stacked: `area(x, y = ..., color = ..., stack = ...)`
      *
      * y0/y1 use `Encoding` (total), y uses `EncodingMaybe`. In dual mode (y0/y1 present), `y` should be Absent.
      */
    def area[A, X: Plottable, Y: Plottable, C](
        x: A => X,
        y: Unset.T[A, Y] = Unset.accessor,
        y0: Unset.T[A, Y] = Unset.accessor,
        y1: Unset.T[A, Y] = Unset.accessor,
        color: Unset.T[A, C] = Unset.accessor,
        stack: Grouping[A] = Stack.none,
        curve: Curve = Curve.linear,
        opacity: Unset.T[A, Double] = Unset.accessor,
        label: Unset.T[A, String] = Unset.accessor,
        tooltip: Unset.T[A, String] = Unset.accessor,
        axis: Axis = Axis.Left
    )(
        using
        ColorKey[C],
        Frame
    ): Mark[A] =
        // Summoned once so that every y-channel encoding below gets the same instance.
        val plY  = summon[Plottable[Y]]
        val tagY = positionalTag[Y]
        Mark.Area(
            Encoding(x, summon[Plottable[X]], positionalTag[X]),
            if y.supplied then Present(EncodingMaybe.fromTotal(y, plY, tagY)) else Absent,
            if y0.supplied then Present(Encoding(y0, plY, tagY)) else Absent,
            if y1.supplied then Present(Encoding(y1, plY, tagY)) else Absent,
            if color.supplied then Present(colorEncoding(color)) else Absent,
            stack,
            curve,
            if opacity.supplied then Present(opacity) else Absent,
            if label.supplied then Present(label) else Absent,
            if tooltip.supplied then Present(tooltip) else Absent,
            axis
        )
    end area

    def point[A, X: Plottable, Y: Plottable, C](
        x: A => X,
        y: A => Y,
        color: Unset.T[A, C] = Unset.accessor,
        size: Unset.T[A, Double] = Unset.accessor,
        sizePx: Unset.T[A, Double] = Unset.accessor,
        symbol: Unset.T[A, Symbol] = Unset.accessor,
        opacity: Unset.T[A, Double] = Unset.accessor,
        label: Unset.T[A, String] = Unset.accessor,
        tooltip: Unset.T[A, String] = Unset.accessor,
        axis: Axis = Axis.Left
    )(
        using
        ColorKey[C],
        Frame
    ): Mark[A] =
        // Both flags are read once here because the `sizePx` slot depends on `size` as well as on
        // itself.
        val sizeSup   = size.supplied
        val sizePxSup = sizePx.supplied
        Mark.Point(
            Encoding(x, summon[Plottable[X]], positionalTag[X]),
            EncodingMaybe.fromTotal(y, summon[Plottable[Y]], positionalTag[Y]),
            if color.supplied then Present(colorEncoding(color)) else Absent,
            // size wins if both supplied
            if sizeSup then Present(size) else Absent,
            if sizePxSup && !sizeSup then Present(sizePx) else Absent,
            if symbol.supplied then Present(symbol) else Absent,
            if opacity.supplied then Present(opacity) else Absent,
            if label.supplied then Present(label) else Absent,
            if tooltip.supplied then Present(tooltip) else Absent,
            axis
        )
    end point

    def rule[A, C: Plottable](
        x: RuleValue[C] = RuleValue.unset,
        y: RuleValue[C] = RuleValue.unset,
        axis: Axis = Axis.Left
    )(using Frame): Mark[A] =
        Mark.Rule(
            if x eq RuleValue.Unset then Absent else Present(x),
            if y eq RuleValue.Unset then Absent else Present(y),
            axis
        )

    def text[A, X: Plottable, Y: Plottable, C](
        x: A => X,
        y: A => Y,
        label: A => String,
        color: Unset.T[A, C] = Unset.accessor,
        anchor: TextAnchor = TextAnchor.Middle,
        opacity: Unset.T[A, Double] = Unset.accessor,
        axis: Axis = Axis.Left
    )(
        using
        ColorKey[C],
        Frame
    ): Mark[A] =
        Mark.Text(
            Encoding(x, summon[Plottable[X]], positionalTag[X]),
            EncodingMaybe.fromTotal(y, summon[Plottable[Y]], positionalTag[Y]),
            label,
            if color.supplied then Present(colorEncoding(color)) else Absent,
            anchor,
            if opacity.supplied then Present(opacity) else Absent,
            axis
        )

    def errorBar[A, X: Plottable, Y: Plottable, C](
        x: A => X,
        y: A => Y,
        low: A => Y,
        high: A => Y,
        color: Unset.T[A, C] = Unset.accessor,
        capWidth: Double = 6.0,
        axis: Axis = Axis.Left
    )(
        using
        ColorKey[C],
        Frame
    ): Mark[A] =
        // `y`, `low` and `high` share one `Plottable` and tag, so the bar centre and its bounds
        // are always coerced the same way.
        val plY  = summon[Plottable[Y]]
        val tagY = positionalTag[Y]
        Mark.ErrorBar(
            Encoding(x, summon[Plottable[X]], positionalTag[X]),
            Encoding(y, plY, tagY),
            Encoding(low, plY, tagY),
            Encoding(high, plY, tagY),
            if color.supplied then Present(colorEncoding(color)) else Absent,
            capWidth,
            axis
        )
    end errorBar

    /** Tag shared by all positional (x / y) encodings. */
    def positionalTag[C]: ConcreteTag[Any] = summon[ConcreteTag[Any]]

    /** Colour channel encoding, keyed by the `ColorKey` string identity of each value. */
    private def colorEncoding[A, C](color: A => C)(using c: ColorKey[C]): Encoding[A, Any] =
        // Colour values are stored untyped, with the fallback `Plottable.any`, and the `ColorKey`
        // identity function as the tag. Their positional coercions therefore only work for
        // numbers; every other value maps to 0.0.
        Encoding[A, Any](color, Plottable.any, c.identity)

    // -- Data sources --

    private[kyo] sealed trait DataSource[A] derives CanEqual

    private[kyo] object DataSource:
        final case class Static[A](values: Chunk[A])       extends DataSource[A] derives CanEqual
        final case class Live[A](signal: Signal[Chunk[A]]) extends DataSource[A] derives CanEqual
    end DataSource

    // -- AxisConfig --

    final case class AxisConfig(
        label: Maybe[String],
        format: Maybe[String | ((String | Double) => String)],
        ticks: Maybe[Boolean | ((Double, Double) => Seq[Double])],
        grid: Maybe[Boolean],
        rotateTicks: Maybe[Double],
        domainMin: Maybe[Double],
        domainMax: Maybe[Double],
        /** Horizontal anchor position for the axis label text. */
        labelAnchor: Maybe[LabelAnchor],
        /** Hide the axis line itself; tick marks and tick labels are still drawn. */
        hideLine: Maybe[Boolean],
        /** Float the axis label to the left side instead of the center. */
        labelLeft: Maybe[Boolean],
        /** Axis-level override for the font weight of every tick label on this axis. When absent the global `theme.fontWeight` is used.
          */
        labelWeight: Maybe[LabelWeight],
        /** Per-label character cap applied to category-axis tick labels. Longer labels are truncated. */
        maxTickLabelLength: Maybe[Int],
        /** Explicit time-interval anchor for x-axis tick alignment. When `Present`, ticks land on calendar-aligned boundaries of this
          * interval.
          */
        interval: Maybe[TimeInterval]
    ) derives CanEqual

    object AxisConfig:
        val default = AxisConfig(
            Absent,
            Absent,
            Absent,
            Absent,
            Absent,
            Absent,
            Absent,
            Absent,
            Absent,
            Absent,
            Absent,
            Absent,
            Absent
        )
    end AxisConfig

    // -- InteractionConfig --

    final case class InteractionConfig(
        tooltipMode: TooltipMode,
        brushAxis: BrushAxis,
        panAxis: PanAxis,
        wheelZoom: Boolean,
        pinchZoom: Boolean
    ) derives CanEqual

    object InteractionConfig:
        val default = InteractionConfig(
            tooltipMode = TooltipMode.Nearest,
            brushAxis = BrushAxis.X,
            panAxis = PanAxis.Both,
            wheelZoom = true,
            pinchZoom = true
        )
    end InteractionConfig

    // -- A11y --

    final case class A11y(label: String, description: String) derives CanEqual

    object A11y:
        val default: A11y = A11y("", "")
    end A11y

    // -- Margins --

    final case class Margins(top: Int, right: Int, bottom: Int, left: Int) derives CanEqual

    object Margins:
        /**
         * Order is top, right, bottom, left, in pixels. The bottom and left defaults are larger
         * than the other two.
         */
        val default: Margins = Margins(20, 20, 50, 70)
    end Margins

    // -- LegendConfig --

    final case class LegendConfig(
        /** Where the legend renders relative to the plot. */
        position: Maybe[LegendPosition],
        hide: Maybe[Boolean],
        /** Series names to hide from the legend. */
        hiddenSeries: Maybe[Seq[String]],
        /** Font size in pixels. */
        fontSize: Maybe[Double],
        fontWeight: Maybe[LegendFontWeight],
        /** Optional title rendered above the legend entries. */
        title: Maybe[String],
        /** When `true`, clicking a legend entry toggles that series. */
        interactive: Maybe[Boolean]
    ) derives CanEqual

    object LegendConfig:
        val default = LegendConfig(
            Absent,
            Absent,
            Absent,
            Absent,
            Absent,
            Absent,
            Absent
        )
    end LegendConfig

    // -- Theme --

    final case class Theme(
        palette: Seq[Int => Style.Color],
        /** Base font size in pixels. */
        fontSize: Double,
        /** Font weight applied to chart text. */
        fontWeight: FontWeight,
        /** Flips the colour direction of the diverging palette. */
        divergingFlip: Maybe[Boolean]
    ) derives CanEqual

    object Theme:
        val default = Theme(palette = ColorPalette.Default, fontSize = 14.0, fontWeight = FontWeight.Normal, divergingFlip = Absent)
    end Theme

    // -- AnimateConfig --

    /** Animation configuration.
      *
      * `cartesianDurationMs` is the transition duration for cartesian marks (line, area, point). `cartesianMaxRows` is the row-count
      * threshold above which those marks skip transitions and update instantly.
      */
    final case class AnimateConfig(cartesianDurationMs: Int, cartesianMaxRows: Int) derives CanEqual

    object AnimateConfig:
        val default = AnimateConfig(cartesianDurationMs = 300, cartesianMaxRows = 200)
    end AnimateConfig

    // -- Mark --

    /** A rendered chart element. Each variant carries `Encoding` values that map rows of `A` to visual channels.
      *
      * Users do not construct marks directly — the `Chart.bar` / `Chart.line` / `Chart.area` / `Chart.point` / `Chart.rule` /
      * `Chart.text` / `Chart.errorBar` constructors build them.
      */
    sealed trait Mark[A] derives CanEqual

    object Mark:
        final case class Bar[A](
            x: Encoding[A, ?],
            y: Encoding[A, ?],
            color: Maybe[Encoding[A, Any]],
            stack: Grouping[A],
            opacity: Maybe[A => Double],
            label: Maybe[A => String],
            tooltip: Maybe[A => String],
            axis: Axis
        ) extends Mark[A] derives CanEqual

        final case class Line[A](
            x: Encoding[A, ?],
            y: EncodingMaybe[A, ?],
            color: Maybe[Encoding[A, Any]],
            curve: Curve,
            defined: Maybe[A => Boolean],
            opacity: Maybe[A => Double],
            label: Maybe[A => String],
            tooltip: Maybe[A => String],
            axis: Axis
        ) extends Mark[A] derives CanEqual

        final case class Area[A](
            x: Encoding[A, ?],
            y: Maybe[EncodingMaybe[A, ?]],
            y0: Maybe[Encoding[A, ?]],
            y1: Maybe[Encoding[A, ?]],
            color: Maybe[Encoding[A, Any]],
            stack: Grouping[A],
            curve: Curve,
            opacity: Maybe[A => Double],
            label: Maybe[A => String],
            tooltip: Maybe[A => String],
            axis: Axis
        ) extends Mark[A] derives CanEqual

        final case class Point[A](
            x: Encoding[A, ?],
            y: EncodingMaybe[A, ?],
            color: Maybe[Encoding[A, Any]],
            size: Maybe[A => Double],
            sizePx: Maybe[A => Double],
            symbol: Maybe[A => Symbol],
            opacity: Maybe[A => Double],
            label: Maybe[A => String],
            tooltip: Maybe[A => String],
            axis: Axis
        ) extends Mark[A] derives CanEqual

        /**
         * Covariance lets a `RuleValue[C]` from `Chart.rule` be stored as `RuleValue[Any]`, so the
         * value type is erased here.
         */
        final case class Rule[A](x: Maybe[RuleValue[Any]], y: Maybe[RuleValue[Any]], axis: Axis)
            extends Mark[A] derives CanEqual
        final case class Text[A](
            x: Encoding[A, ?],
            y: EncodingMaybe[A, ?],
            label: A => String,
            color: Maybe[Encoding[A, Any]],
            anchor: TextAnchor,
            opacity: Maybe[A => Double],
            axis: Axis
        ) extends Mark[A] derives CanEqual

        final case class ErrorBar[A](
            x: Encoding[A, ?],
            y: Encoding[A, ?],
            low: Encoding[A, ?],
            high: Encoding[A, ?],
            color: Maybe[Encoding[A, Any]],
            capWidth: Double,
            axis: Axis
        ) extends Mark[A] derives CanEqual
    end Mark

    // -- RuleValue --

    enum RuleValue[+C] derives CanEqual:
        case Constant(value: C)
        /**
         * Must stay parameterless. `Chart.rule` detects omitted `x` / `y` by reference identity
         * against this single instance.
         */
        case Unset
        case Range(low: Maybe[C], high: Maybe[C])
        case Labeled(value: C, label: String)
        case Band(low: C, high: C, label: Maybe[String])
        case Styled(value: C, style: Maybe[LineStyle | Int])
    end RuleValue

    object RuleValue:
        /**
         * Typed `RuleValue[Nothing]` so, by covariance, it is accepted as the default for any
         * `RuleValue[C]`.
         */
        def unset: RuleValue[Nothing] = Unset
    end RuleValue

    // -- Supporting enums --

    /** Scale kind that replaces the one inferred for an axis. */
    enum ScaleOverride derives CanEqual:
        case Continuous, Log, Power, Sqrt, Ordinal, Time

    enum Axis derives CanEqual:
        case Left, Right

    enum Curve derives CanEqual:
        case linear, monotoneX, catmullRom
        case tension(t: Double)

        /** Centripetal Catmull-Rom (alpha = 0.5). Avoids cusps and self-loops in tight curvature regions, but is not monotone in x. */
        case centripetalCatmullRom

        /** Step rendering — horizontal and vertical segments between data points. */
        case step, stepBefore, stepAfter, stepMiddle
    end Curve

    sealed trait Symbol derives CanEqual
    object Symbol:
        case object Circle   extends Symbol derives CanEqual
        case object Square   extends Symbol derives CanEqual
        case object Triangle extends Symbol derives CanEqual
        case object Cross    extends Symbol derives CanEqual
        case object Diamond  extends Symbol derives CanEqual

        /** Symbol chosen at runtime from a string-typed field. */
        final case class fromString(field: AnyRef) extends Symbol derives CanEqual
    end Symbol

    enum TextAnchor derives CanEqual:
        case Start, Middle, End

    /** Where the axis label (`xAxis(label = …)` / `yAxis(label = …)`) sits along the axis line.
      *
      * `Start` = the minimum end of the axis, `End` = the maximum end.
      */
    enum LabelAnchor derives CanEqual:
        case Start, Center, End

    enum LegendPosition derives CanEqual:
        case Top, Right, Bottom, Left

    /** Font weight for legend text.
      *
      * Distinct from [[LabelWeight]], which governs axis tick labels.
      */
    enum LegendFontWeight derives CanEqual:
        case Light, Normal, Bold

    /** Font weight for axis tick labels. Set per axis via `AxisConfig.labelWeight`, which overrides `Theme.fontWeight`. */
    enum LabelWeight derives CanEqual:
        case Normal, Bold

    enum BrushAxis derives CanEqual:
        case X, Y, Both

    enum TooltipMode derives CanEqual:
        case Nearest, X, Y

    enum PanAxis derives CanEqual:
        case X, Y, Both

    /** Calendar unit for temporal axes. */
    enum TimeInterval derives CanEqual:
        case Day, Week, Month, Year

    // -- Plottable[T] -----------------------------------------------------------
    // Per-value-type extension hook for chart axes. Each Plottable carries:
    //   - toDouble   — coerce a value to a numeric axis position. Used when an
    //                  axis is Continuous/Log/Power/Sqrt.
    //   - toOrdinal  — coerce a value to a categorical/banded position
    //                  (used when an axis is Ordinal/Time).
    //   - formatTick — render the value as tick text without per-chart
    //                  `AxisConfig.format` user override.
    //
    // Built-ins: Double, Int, Long, String, Instant.
    // Users add domain types by providing their own given.

    /** `Plottable[T]` — per-value-type extension hook for chart axes.
      *
      * Provides three coercions: to a numeric position (for Continuous/Log/Power/Sqrt axes), to an ordinal/band position (for
      * Ordinal/Time axes), and to a formatted tick label string (when no per-chart format override is supplied).
      *
      * Built-in instances cover `Double`, `Int`, `Long`, `String` and `Instant`. Supply a `given Plottable[T]` for any domain type.
      */
    trait Plottable[T] derives CanEqual:
        /** Coerce a value to its numeric axis position. */
        def toDouble(v: T): Double

        /** Coerce a value to its ordinal/band position. */
        def toOrdinal(v: T): Double

        /** Render a value as a tick-label string when the axis has no `format` override. */
        def formatTick(v: T): String
    end Plottable

    object Plottable:
        /** Resolve `Plottable[T]` via the implicit scope. */
        def apply[T](using p: Plottable[T]): Plottable[T] = p

        /** Fallback instance for values whose static type isn't known, such as colour encodings. */
        given any: Plottable[Any] with
            /**
             * Only `Double`, `Int` and `Long` have a numeric position here. Strings, Booleans,
             * Instants and any other value all collapse to 0.0.
             */
            def toDouble(v: Any):   Double = v match
                case n: Double => n
                case n: Int    => n.toDouble
                // Exact only up to 2^53; larger Longs round to the nearest representable Double.
                case n: Long   => n.toDouble
                case _         => 0.0
            def toOrdinal(v: Any):  Double = toDouble(v)
            def formatTick(v: Any): String = v match
                case s: String          => s
                case n: Double          => internal.NumberFormat.double(n)
                case n: Int             => n.toString
                case n: Long            => n.toString
                case b: Boolean         => b.toString
                case i: java.time.Instant => i.toString
                case other              => other.toString

        given double: Plottable[Double] with
            def toDouble(v: Double): Double = v
            def toOrdinal(v: Double): Double = v
            def formatTick(v: Double): String = internal.NumberFormat.double(v)

        given int: Plottable[Int] with
            def toDouble(v: Int): Double = v.toDouble
            def toOrdinal(v: Int): Double = v.toDouble
            def formatTick(v: Int): String = v.toString

        given long: Plottable[Long] with
            def toDouble(v: Long): Double = v.toDouble
            def toOrdinal(v: Long): Double = v.toDouble
            def formatTick(v: Long): String = v.toString

        given string: Plottable[String] with
            /**
             * Every string maps to 0 for both coercions. These values carry no ordering between
             * strings; only `formatTick` distinguishes them.
             */
            def toDouble(v: String): Double = 0
            def toOrdinal(v: String): Double = 0
            def formatTick(v: String): String = v

        given instant: Plottable[Instant] with
            /**
             * Epoch milliseconds. For example, one second after the epoch gives 1000.0. Values
             * stay exact within 2^53 ms of the epoch.
             */
            def toDouble(v: Instant): Double = v.toJava.toEpochMilli.toDouble
            def toOrdinal(v: Instant): Double = v.toJava.toEpochMilli.toDouble
            def formatTick(v: Instant): String = v.toJava.toString

    end Plottable

    // -- ColorKey[C] -----------------------------------------------------------
    // Maps a record's colour field value to its string key. Built-in givens cover
    // String / Double / Int / Long / Boolean; other types with a CanEqual fall back
    // to `toString`, and users can define a `given ColorKey[MyType]`.

    /** `ColorKey[C]` — bridge from a record field of type `C` to its rendered string name.
      *
      * Built-in instances cover `String`, `Double`, `Int`, `Long` and `Boolean`. Supply a `given ColorKey[MyType]` to use a domain type as
      * a colour grouping key.
      */
    trait ColorKey[C]:
        /** A function from a colour value to its string representation used in legend keys and data attributes. */
        def identity: C => String
    end ColorKey

    object ColorKey:
        given colorKeyString: ColorKey[String] with
            def identity: String => String = s => s
        given colorKeyDouble: ColorKey[Double] with
            /**
             * Uses the same formatter as `Plottable.double.formatTick`, so a numeric colour key
             * reads the same as that number's tick text.
             */
            def identity: Double => String = d => internal.NumberFormat.double(d)
        given colorKeyInt: ColorKey[Int] with
            def identity: Int => String = n => n.toString
        given colorKeyLong: ColorKey[Long] with
            def identity: Long => String = n => n.toString
        given colorKeyBoolean: ColorKey[Boolean] with
            def identity: Boolean => String = b => b.toString

        /**
         * The concrete givens above are more specific than this generic one, so they are chosen
         * for their own types. This one covers everything else.
         */
        inline given anyColorKey[C]: ColorKey[C] = derived[C]

        private inline def derived[C]: ColorKey[C] =
            // Resolved at compile time. A colour type with no `CanEqual[C, C]` in scope fails
            // compilation with the message below; there is no runtime fallback.
            compiletime.summonFrom {
                case _: CanEqual[C, C] =>
                    // The identity is the value's .toString, used as legend key and display label.
                    new ColorKey[C]:
                        // Keys are compared as strings. Two distinct values with the same
                        // `toString` share one legend entry and one colour.
                        override def identity: C => String = _.toString
                case _ =>
                    compiletime.error(
                        "Chart: unsupported colour field type. Supply a given ColorKey[C] for " +
                            "domain types. Built-ins cover String / Double / Int / Long / Boolean."
                    )
            }
    end ColorKey

    /**
     * `tag` is untyped. Positional encodings carry a `ConcreteTag[Any]`, while colour encodings
     * carry the `ColorKey` identity function.
     */
    final case class Encoding[A, B] private[kyo] (
        private[kyo] val accessor: A => B,
        private[kyo] val plottable: Plottable[B],
        private[kyo] val tag: Any
    ) derives CanEqual

    final case class EncodingMaybe[A, B] private[kyo] (
        private[kyo] val accessor: A => Maybe[B],
        private[kyo] val plottable: Plottable[B],
        private[kyo] val tag: Any
    ) derives CanEqual

    private[kyo] object EncodingMaybe:
        /** Lift a total accessor into one that always yields `Present`. */
        def fromTotal[A, Y](f: A => Y, plottable: Plottable[Y], tag: Any): EncodingMaybe[A, Y] =
            // `f` runs on every call of the accessor; its result is never cached.
            EncodingMaybe[A, Y](a => Present(f(a)), plottable, tag)
    end EncodingMaybe

end Chart
