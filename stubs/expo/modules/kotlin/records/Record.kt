// Stand-in for Expo's records (expo-modules-core): a Record is filled from a JavaScript object,
// each property marked @Field from the entry of the same name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
