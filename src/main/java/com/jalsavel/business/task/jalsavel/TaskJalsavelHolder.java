/*
 * Empty marker object set as the tag of the adapter's row view.
 */
package com.jalsavel.business.task.jalsavel;

public class TaskJalsavelHolder {
}
