package com.valtaren.primadeskenterprise;

import core.valtaren.com.ValtarenCoreApplication;

/**
 * Adds nothing; all behaviour is inherited from ValtarenCoreApplication.
 */
public class ValtarenEnterpriseApplication extends ValtarenCoreApplication
{
}
