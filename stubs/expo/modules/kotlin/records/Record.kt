// Stand-in for Expo's records (expo-modules-core): a Record's @Field properties come from JavaScript.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
