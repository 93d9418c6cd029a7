/*
 * Task states; getTaskStatus returns three of these four values.
 */
package com.jalsavel.business.task.jalsavel;

public enum TaskJalsavelStatus {
	WEI_KAI_SHI, YI_GUO_QI, YI_WAN_CHENG, ZHNEG_CHNAG
}
