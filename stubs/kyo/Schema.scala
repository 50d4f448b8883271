package kyo

import scala.compiletime.constValueTuple
import scala.compiletime.erasedValue
import scala.compiletime.summonAll
import scala.compiletime.summonInline
import scala.deriving.Mirror

/**
 * Stand-in for the schema library's `Schema`: writes a value as JSON and reads it back. The JSON
 * itself is ujson's.
 */
trait Schema[A]:
    def write(value: A): ujson.Value
    def read(json: ujson.Value): A
end Schema

object Schema:
    given string: Schema[String] with
        def write(value: String): ujson.Value = ujson.Str(value)
        def read(json: ujson.Value): String   = json.str

    given long: Schema[Long] with
        def write(value: Long): ujson.Value = ujson.Num(value.toDouble)
        def read(json: ujson.Value): Long   = json.num.toLong

    /** A set as a JSON array. */
    def setSchema[A](using element: Schema[A]): Schema[Set[A]] = new Schema[Set[A]]:
        def write(values: Set[A]): ujson.Value = ujson.Arr.from(values.map(element.write))
        def read(json: ujson.Value): Set[A]    = json.arr.map(element.read).toSet

    /**
     * A case class as a JSON object of its fields; an enum or sealed trait as an object with the
     * case's name as its one key. Each field's `Schema` is summoned where `derived` is called.
     */
    inline def derived[A](using mirror: Mirror.Of[A]): Schema[A] =
        inline mirror match
            case sum: Mirror.SumOf[A] =>
                sumSchema(sum, labels[sum.MirroredElemLabels], caseSchemas[sum.MirroredElemTypes])
            case product: Mirror.ProductOf[A] =>
                val fields = summonAll[Tuple.Map[product.MirroredElemTypes, Schema]]
                productSchema(product, labels[product.MirroredElemLabels], fields.toList.asInstanceOf[List[Schema[Any]]])

    private inline def labels[T <: Tuple]: List[String] = constValueTuple[T].productIterator.map(_.toString).toList

    private inline def caseSchemas[T <: Tuple]: List[Schema[Any]] =
        inline erasedValue[T] match
            case _: EmptyTuple => Nil
            case _: (head *: tail) =>
                derived[head](using summonInline[Mirror.Of[head]]).asInstanceOf[Schema[Any]] :: caseSchemas[tail]

    private def productSchema[A](mirror: Mirror.ProductOf[A], labels: List[String], fields: List[Schema[Any]]): Schema[A] =
        new Schema[A]:
            def write(value: A): ujson.Value =
                val values = value.asInstanceOf[Product].productIterator.toList
                ujson.Obj.from(labels.lazyZip(fields).lazyZip(values).map((label, field, v) => label -> field.write(v)))
            def read(json: ujson.Value): A =
                val obj = json.obj
                mirror.fromProduct(Tuple.fromArray(labels.lazyZip(fields).map((label, field) => field.read(obj(label))).toArray))

    private def sumSchema[A](mirror: Mirror.SumOf[A], labels: List[String], cases: List[Schema[Any]]): Schema[A] =
        new Schema[A]:
            def write(value: A): ujson.Value =
                val index = mirror.ordinal(value)
                ujson.Obj(labels(index) -> cases(index).write(value))
            def read(json: ujson.Value): A =
                val (label, body) = json.obj.head
                cases(labels.indexOf(label)).read(body).asInstanceOf[A]
end Schema
