/*
 * Home activity that inherits all of its behavior from MainActivity.
 */
package com.cyvalin.zero

class HomeActivity : MainActivity()
