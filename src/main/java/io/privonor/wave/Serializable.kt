/*
 * Marks a model class that has a JSON adapter named after it (<Class>JsonAdapter, nested names
 * joined with "_") in its own package; JsonConverter finds that adapter by name at run time.
 */
package io.privonor.wave

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Serializable
