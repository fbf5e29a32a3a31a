// Stand-in for the platform's internationalization service: the context's "langs" (default: the current language).
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

public class IInteServiceImpl implements IInteService {
    @Override
    public List<EnabledLang> getEnabledLang() {
        Object langs = RequestContext.get().getSetting("langs");
        List<EnabledLang> enabled = new ArrayList<>();
        if (langs instanceof List) {
            ((List<?>) langs).forEach(l -> enabled.add(new EnabledLang(l.toString())));
        } else {
            enabled.add(new EnabledLang(RequestContext.get().getLang().toString()));
        }
        return enabled;
    }
}
