/*
 * Empty form plugin that adds nothing to its inherited form plugin base.
 */
package kd.imc.irew.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class IrewExamplePlugin extends AbstractFormPlugin {

}
