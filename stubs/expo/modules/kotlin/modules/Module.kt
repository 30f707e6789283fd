// Stand-in for Expo's module API (expo-modules-core): the definition DSL that the project's modules
// call, and the host's part: create a view, set its props, call functions with JavaScript values.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionBuilder
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

/** A Map becomes the Record, each @Field set from its entry. */
inline fun <reified P> List<Any?>.arg(index: Int): P {
    val value = this[index]
    if (value !is Map<*, *> || !Record::class.java.isAssignableFrom(P::class.java)) return value as P
    return P::class.java.getDeclaredConstructor().newInstance().also { record ->
        for (field in P::class.java.declaredFields) {
            if (field.isAnnotationPresent(Field::class.java) && field.name in value) {
                field.isAccessible = true
                field.set(record, value[field.name])
            }
        }
    }
}

open class ModuleDefinitionBuilder {
    var name = ""
    var view: ViewDefinitionBuilder<*>? = null
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    fun Name(name: String) { this.name = name }

    inline fun <reified P0> Function(name: String, noinline body: (P0) -> Any?) {
        functions[name] = { body(it.arg(0)) }
    }

    /**
     * Runs the body at once and returns its value to the caller, where Expo's AsyncFunction
     * answers JavaScript with a promise.
     */
    inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0) -> Any?) = Function(name, body)

    inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> Any?) {
        functions[name] = { body(it.arg(0), it.arg(1)) }
    }

    fun <T : View> View(type: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
        view = ViewDefinitionBuilder(type.java).apply(block)
    }

    fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
}

@Suppress("UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(private val type: Class<T>) : ModuleDefinitionBuilder() {
    var events = listOf<String>()
    val props = mutableMapOf<String, (T, Any?) -> Unit>()
    private var onViewDidUpdateProps: (T) -> Unit = {}
    private var onViewDestroys: (T) -> Unit = {}

    fun Events(vararg names: String) { events = names.toList() }

    fun <P> Prop(name: String, body: (T, P) -> Unit) {
        props[name] = { view, value -> body(view, value as P) }
    }

    fun OnViewDidUpdateProps(body: (T) -> Unit) { onViewDidUpdateProps = body }

    fun OnViewDestroys(body: (T) -> Unit) { onViewDestroys = body }

    fun createView(context: Context, appContext: AppContext) = type.constructors[0].newInstance(context, appContext) as T

    fun setProps(view: View, props: Map<String, Any?>) {
        for ((name, value) in props) this.props.getValue(name)(view as T, value)
        onViewDidUpdateProps(view as T)
    }

    fun destroyView(view: View) = onViewDestroys(view as T)
}
