/*
 * Receives breadcrumbs: entries recording what the app did before a crash.
 */
package io.belriza.breadcrumbs

import io.belriza.internal.BreadCrumb

interface BreadCrumbListener {
    fun addBreadCrumb(breadCrumb: BreadCrumb)
}
