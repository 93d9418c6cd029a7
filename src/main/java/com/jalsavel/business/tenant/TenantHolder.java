/*
 * Empty type stored as the row view's tag by TenantAdapter and read back on reuse.
 */
package com.jalsavel.business.tenant;

class TenantHolder {
}
