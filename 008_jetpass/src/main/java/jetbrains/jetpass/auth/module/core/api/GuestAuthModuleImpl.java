/*
 * Adds no fields or methods; it only ties the shared auth-module base to GuestAuthModule.
 */
package jetbrains.jetpass.auth.module.core.api;

import jetbrains.jetpass.auth.module.core.rest.client.api.GuestAuthModule;
import jetbrains.jetpass.pojo.api.authority.BaseAuthModuleImpl;

public class GuestAuthModuleImpl extends BaseAuthModuleImpl implements GuestAuthModule {
}
