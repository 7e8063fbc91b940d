// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package org.jetbrains.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface NonNls { }
