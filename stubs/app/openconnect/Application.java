// Stand-in for the OpenConnect library's Application, with this app's server lists on it.
package app.openconnect;

import java.util.ArrayList;
import java.util.List;

public class Application extends android.app.Application {
    public ArrayList<String> items = new ArrayList<>();
    public List<String> idserverList = new ArrayList<>();
}
