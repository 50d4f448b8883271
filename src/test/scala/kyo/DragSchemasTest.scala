/*
 * Checks that DragSchemas writes a text item, an accept set and file metadata as JSON and reads
 * each back to an equal value.
 */
package kyo

class DragSchemasTest extends munit.FunSuite:
    test("drag payloads are written as JSON and read back") {
        val item = Drag.Item.Text(Map(Drag.MediaType("text/plain") -> "hi", Drag.MediaType("text/html") -> "<b>hi</b>"))
        val json = DragSchemas.item.write(item)
        assertEquals(json, ujson.Obj("Text" -> ujson.Obj("representations" -> ujson.Obj("text/plain" -> "hi", "text/html" -> "<b>hi</b>"))))
        // Reading back goes through ujson.write and ujson.read, so parsing from text is covered,
        // not only the in-memory tree.
        assertEquals(DragSchemas.item.read(ujson.read(ujson.write(json))), item)
        val accept = Drag.Accept(Set(Drag.MediaTypePattern("text/plain"), Drag.MediaTypePattern("image/png")))
        assertEquals(DragSchemas.accept.read(DragSchemas.accept.write(accept)), accept)
        val file = Drag.FileMeta("notes.txt", 1234L)
        assertEquals(DragSchemas.fileMeta.write(file), ujson.Obj("name" -> "notes.txt", "size" -> 1234))
        assertEquals(DragSchemas.fileMeta.read(DragSchemas.fileMeta.write(file)), file)
    }
end DragSchemasTest
