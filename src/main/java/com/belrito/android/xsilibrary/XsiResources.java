/*
 * Holds fixed int identifiers, one per configuration entry, grouped in a nested ConfigResources
 * class that callers reference directly.
 */
package com.belrito.android.xsilibrary;

public final class XsiResources
{
    /**
     * Each field is a static final int, so the Java compiler inlines the values into callers.
     * Changing a value therefore requires recompiling any code that uses it.
     */
    public static final class ConfigResources
    {
        public static final int app_name=0x7f08002f;
        public static final int default_actions_path=0x7f0803b9;
        public static final int default_basic_calllog_url=0x7f0803ba;
        public static final int default_calls_url=0x7f0803bb;
        public static final int default_device_token_url=0x7f0803bc;
        public static final int default_device_url=0x7f0803bd;
        public static final int default_directories_url=0x7f0803be;
        public static final int default_enhanced_calllog_url=0x7f0803bf;
        public static final int default_group_path=0x7f0803c0;
        public static final int default_imrn_url=0x7f0803c1;
        public static final int default_newcall_url=0x7f0803c2;
        public static final int default_profile_logintoken=0x7f0803c3;
        public static final int default_profile_url=0x7f0803c4;
        public static final int default_services_url=0x7f0803c5;
        public static final int default_user_path=0x7f0803c6;
        public static final int default_xsi_version=0x7f0803c8;
    }
}
