/*
 * A thread-safe ring buffer keeping the last `capacity` breadcrumbs; snapshot returns them oldest
 * first.
 */
package io.belriza.internal

class BreadCrumbBuffer(private val capacity: Int) {
    private val items = ArrayDeque<BreadCrumb>(capacity)

    @Synchronized
    fun add(breadCrumb: BreadCrumb) {
        if (items.size == capacity) {
            items.removeFirst()
        }
        items.addLast(breadCrumb)
    }

    @Synchronized
    fun snapshot(): List<BreadCrumb> = items.toList()
}
