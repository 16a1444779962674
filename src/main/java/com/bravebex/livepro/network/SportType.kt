/*
 * Lists the four sports that a SportEvent's sport field can take.
 */
package com.bravebex.livepro.network

enum class SportType { SOCCER, BASKETBALL, F1, UFC }
