package kyo

private[kyo] object DragSchemas {
    // Schema for `Item.Text.representations`; derivation below picks it up as a given.
    private given mediaTypeMap: Schema[Map[Drag.MediaType, String]] =
        Drag.MediaType.mapSchema[String](using summon[Schema[String]])

    // Schema for `Accept.mediaTypes`; derivation below picks it up as a given.
    private given mediaTypePatternSet: Schema[Set[Drag.MediaTypePattern]] =
        Schema.setSchema[Drag.MediaTypePattern]

    /**
     * The media-type givens are private, so derivations outside this object cannot see them; reuse
     * these vals there.
     */
    val fileMeta: Schema[Drag.FileMeta] = Schema.derived[Drag.FileMeta]

    val item: Schema[Drag.Item] = Schema.derived[Drag.Item]

    val accept: Schema[Drag.Accept] = Schema.derived[Drag.Accept]
}
