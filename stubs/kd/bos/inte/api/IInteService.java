// Stand-in for the platform's internationalization service contract: the enabled languages.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
    List<EnabledLang> getEnabledLang();
}
