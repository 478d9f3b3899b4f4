// Stand-in of the host platform (kd.bos): a plug-in of a basedata form.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
