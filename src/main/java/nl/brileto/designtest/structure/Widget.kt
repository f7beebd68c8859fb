package nl.brileto.designtest.structure

import android.app.Activity

/** A part of the screen, with the activity it is shown in. */
class Widget(val activity: Activity?)
