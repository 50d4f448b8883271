package kyo

/** The payloads of drag and drop; `DragSchemas` writes them as JSON. */
object Drag:

    /** A media type such as `text/plain`. */
    opaque type MediaType = String

    object MediaType:
        def apply(value: String): MediaType = value

        given CanEqual[MediaType, MediaType] = CanEqual.derived

        /** A map keyed by media type, as a JSON object with the media types as its keys. */
        def mapSchema[V](using values: Schema[V]): Schema[Map[MediaType, V]] = new Schema[Map[MediaType, V]]:
            def write(map: Map[MediaType, V]): ujson.Value =
                ujson.Obj.from(map.map((mediaType, value) => mediaType -> values.write(value)))
            def read(json: ujson.Value): Map[MediaType, V] =
                json.obj.map((mediaType, value) => mediaType -> values.read(value)).toMap
    end MediaType

    /** A media type that may hold a wildcard subtype, such as image/ followed by a star. */
    opaque type MediaTypePattern = String

    object MediaTypePattern:
        def apply(value: String): MediaTypePattern = value

        given CanEqual[MediaTypePattern, MediaTypePattern] = CanEqual.derived

        // Named directly: here `MediaTypePattern` is `String`, so a summon would find this given.
        given Schema[MediaTypePattern] = Schema.string
    end MediaTypePattern

    /** A dragged file's name and size in bytes. */
    final case class FileMeta(name: String, size: Long) derives CanEqual

    enum Item derives CanEqual:
        /** Text offered in several media types. */
        case Text(representations: Map[MediaType, String])

    /** The media types a drop target takes. */
    final case class Accept(mediaTypes: Set[MediaTypePattern]) derives CanEqual
end Drag
