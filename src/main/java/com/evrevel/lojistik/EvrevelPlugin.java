package com.evrevel.lojistik;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The app's own plugin; the page finds it under the name "Evrevel".
 */
@CapacitorPlugin(name = "Evrevel")
public class EvrevelPlugin extends Plugin {
}
