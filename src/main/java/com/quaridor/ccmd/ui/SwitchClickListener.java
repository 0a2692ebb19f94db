/*
 * Handles clicks on a SwitchInput by flipping its selected flag and caching the new value as
 * "true" or "false" under page, instance and name. It then fires the element's click event.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

class SwitchClickListener
  implements View.OnClickListener
{
  final SwitchInput switchInput;

  SwitchClickListener(SwitchInput switchInput)
  {
    this.switchInput = switchInput;
  }

  @Override
  public void onClick(View view)
  {
    this.switchInput.setSelected(!this.switchInput.isSelected());

    UiElement.cacheNodeValue(this.switchInput.getPage().getName(), this.switchInput.instanceId, this.switchInput.getName(), Boolean.toString(this.switchInput.selected));

    SwitchInput.handleClick(this.switchInput, view);
  }
}
