/**
 * Every method parameter in this package is treated as nullable unless annotated otherwise.
 */
@ParametersAreNullableByDefault
package com.evvenex.apps.android.procallmobileng.component.settings.support;

import javax.annotation.ParametersAreNullableByDefault;
