/*
 * Assembles page-view and click analytics labels through a lazily created singleton. Each method
 * first builds a dotted page name from up to four path parts, then a label map with fixed brand
 * and access values, app and device details read from the application context, the active network
 * type and the caller's optional fields. Optional fields that are null or empty are stored as
 * empty strings, so the map always carries those keys. The two methods differ mainly in which
 * values are lowercased and in how the language label is set.
 */
package com.zalnovo.romania.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.zalnovo.romania.R;
import com.zalnovo.romania.activities.RfiApplication;

import java.util.HashMap;

public class Tracking {
    
    private static Tracking current;
    
    private Tracking(){
    }
    
    /**
     * Synchronized lazy creation; the instance has no instance fields, so it only serves as the
     * shared entry point to the two methods.
     */
    public static synchronized Tracking getInstance() {
        if (current == null) {
            current = new Tracking();
        }
        return current;
    }
    
    // view events
    public void trackView(String source, String repertoire, String sousRepertoire, String subSousRepertoire, String libellePage, String libelle_contenu, String idContenu, String aef_rep1, String aef_rep2, String aef_rep3, String aef_rep_global, String aef_type_page1, String aef_type_page2, String aef_type_contenu1, String aef_section1, String aef_section2, String aef_dpub, String aef_hpub, String aef_auteur, String aef_langue) { 
        
        // Page name example: repertoire a.b, sousRepertoire c, an empty subSousRepertoire and
        // libellePage D give a b.c.D, lowercased below to a b.c.d. Dots inside each part become
        // spaces so the dot only separates levels.
        HashMap<String, String> labelPage = new HashMap<String, String>();
        // repertoire and libellePage are used without a check, so either being null throws
        // NullPointerException; the two middle parts may be null or empty and are then skipped.
        String name = repertoire.replace(".", " ");
        if (!TextUtils.isEmpty(sousRepertoire)) {
            name = String.format("%s.%s", name, sousRepertoire.replace(".", " "));
        }
        if (!TextUtils.isEmpty(subSousRepertoire)) {
            name = String.format("%s.%s", name, subSousRepertoire.replace(".", " "));
        }
        name = String.format("%s.%s", name, libellePage.replace(".", " "));
        labelPage.put("name", name.toLowerCase());
        
        HashMap<String, String> labelDict = new HashMap<String, String>();
        // Lowercased directly, so libelle_contenu must not be null here.
        labelDict.put("aef_libelle_contenu_page", libelle_contenu.toLowerCase());
        // Empty and null ids both end up as an empty string, which keeps the key present in every
        // map.
        if (!TextUtils.isEmpty(idContenu)) {
            labelDict.put("aef_id_contenu", idContenu);

        } else {
            labelDict.put("aef_id_contenu", "");
        }
        labelDict.put("aef_marque", "rfi");
        boolean isTablet = RfiApplication.getContext().getResources().getBoolean(R.bool.isTablet);
        labelDict.put("aef_plateforme", isTablet ? "tablette" : "telephone_mobile");
        labelDict.put("aef_type_environnement", "application");
        labelDict.put("aef_nom_environnement", "rfi-romania_appli-marque");
        // When the package lookup fails, aef_version_environnement is left out rather than set to
        // an empty value.
        try {
            PackageInfo pInfo = RfiApplication.getContext().getPackageManager().getPackageInfo("com.zalnovo.romania", 0);
            String version = pInfo.versionName;
            labelDict.put("aef_version_environnement", String.format("tremend_v%s", version));
        } catch (PackageManager.NameNotFoundException e) {
            // unable to fine app?  Shouldn't happen ;-)
        }
        labelDict.put("aef_os", "android");
        labelDict.put("aef_device_marque",  Build.MANUFACTURER);
        labelDict.put("aef_device_modele",  Build.MODEL);
        
        ConnectivityManager connManager = (ConnectivityManager) RfiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network leaves aef_type_connexion unset; otherwise the type name is
        // lowercased, for example MOBILE becomes mobile.
        if (connManager != null) {
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            if (netInfo != null)
                labelDict.put("aef_type_connexion", netInfo.getTypeName().toLowerCase());
        }
        
        
        // varying variable
        if (!TextUtils.isEmpty(aef_rep1)) {
            // Each optional field follows the same rule: the given value when non-empty, otherwise
            // an empty string; in this method only aef_rep2 and aef_section2 are also lowercased.
            labelDict.put("aef_rep1", aef_rep1);
        } else {
            labelDict.put("aef_rep1", "");
        }
        if (!TextUtils.isEmpty(aef_rep2)) {
            labelDict.put("aef_rep2", aef_rep2.toLowerCase());
        } else {
            labelDict.put("aef_rep2", "");
        }
        if (!TextUtils.isEmpty(aef_rep3)) {
            labelDict.put("aef_rep3", aef_rep3);
        } else {
            labelDict.put("aef_rep3", "");
        }
        if (!TextUtils.isEmpty(aef_type_page1)) {
            labelDict.put("aef_type_page1", aef_type_page1);
        } else {
            labelDict.put("aef_type_page1", "");
        }
        if (!TextUtils.isEmpty(aef_type_page2)) {
            labelDict.put("aef_type_page2", aef_type_page2);
        } else {
            labelDict.put("aef_type_page2", "");
        }
        if (!TextUtils.isEmpty(aef_type_contenu1)) {
            labelDict.put("aef_type_contenu1", aef_type_contenu1);
        } else {
            labelDict.put("aef_type_contenu1", "");
        }
        if (!TextUtils.isEmpty(aef_section1)) {
            labelDict.put("aef_section1", aef_section1);
        } else {
            labelDict.put("aef_section1", "");
        }
        if (!TextUtils.isEmpty(aef_section2)) {
            labelDict.put("aef_section2", aef_section2.toLowerCase());
        } else {
            labelDict.put("aef_section2", "");
        }
        // The argument names end in dpub and hpub, but the keys written are aef_dpubli and
        // aef_hpubli.
        if (!TextUtils.isEmpty(aef_dpub)) {
            labelDict.put("aef_dpubli", aef_dpub);
        } else {
            labelDict.put("aef_dpubli", "");
        }
        if (!TextUtils.isEmpty(aef_hpub)) {
            labelDict.put("aef_hpubli", aef_hpub);
        } else {
            labelDict.put("aef_hpubli", "");
        }
        if (!TextUtils.isEmpty(aef_auteur)) {
            labelDict.put("aef_auteur", aef_auteur);
        } else {
            labelDict.put("aef_auteur", "");
        }
        
        
        // Unlike the optional fields above, aef_rep_global is lowercased without a check, so a
        // null value throws NullPointerException here.
        labelDict.put("aef_rep_global", aef_rep_global.toLowerCase());
        labelDict.put("aef_perimetre_diffusion", "interne");
        // The language comes from the caller and may be null, whereas trackClick always writes
        // roumain.
        labelDict.put("aef_langue", aef_langue);
        labelDict.put("aef_acces", "gratuit");
        labelDict.put("aef_user_connection", "visiteur");
        
    }
    
    
    // click events
    public void trackClick(String source, String action, String libelle_action, String repertoire, String sousRepertoire, String subSousRepertoire, String libellePage, String libelle_contenu, String idContenu, String aef_rep1, String aef_rep2, String aef_rep3, String aef_rep_global, String aef_type_page1, String aef_type_page2, String aef_type_contenu1, String aef_section1, String aef_section2, String aef_dpub, String aef_hpub, String aef_auteur, String aef_action) { 
        
        // Builds the page name the same way as trackView but keeps its case, so a.b, c, an empty
        // third part and D give a b.c.D.
        HashMap<String, String> labelPage = new HashMap<String, String>();
        String name = repertoire.replace(".", " ");
        if (!TextUtils.isEmpty(sousRepertoire)) {
            name = String.format("%s.%s", name, sousRepertoire.replace(".", " "));
        }
        if (!TextUtils.isEmpty(subSousRepertoire)) {
            name = String.format("%s.%s", name, subSousRepertoire.replace(".", " "));
        }
        name = String.format("%s.%s", name, libellePage.replace(".", " "));
        labelPage.put("name", name);
        
        HashMap<String, String> labelDict = new HashMap<String, String>();
        // Stored without lowercasing, so a null value is kept as null instead of throwing as it
        // does in trackView.
        labelDict.put("aef_libelle_contenu_page", libelle_contenu);
        if (!TextUtils.isEmpty(idContenu)) {
            labelDict.put("aef_id_contenu", idContenu);
        } else {
            labelDict.put("aef_id_contenu", "");
        }
        labelDict.put("aef_marque", "rfi");
        boolean isTablet = RfiApplication.getContext().getResources().getBoolean(R.bool.isTablet);
        labelDict.put("aef_plateforme", isTablet ? "tablette" : "telephone_mobile");
        labelDict.put("aef_type_environnement", "application");
        labelDict.put("aef_nom_environnement", "rfi-romania_appli-marque");
        // As in trackView, a failed package lookup leaves the version key out of the map.
        try {
            PackageInfo pInfo = RfiApplication.getContext().getPackageManager().getPackageInfo("com.zalnovo.romania", 0);
            String version = pInfo.versionName;
            labelDict.put("aef_version_environnement", String.format("tremend_v%s", version));
        } catch (PackageManager.NameNotFoundException e) {
            // unable to fine app?  Shouldn't happen ;-)
        }
        labelDict.put("aef_os", "android");
        labelDict.put("aef_device_marque",  Build.MANUFACTURER);
        labelDict.put("aef_device_modele",  Build.MODEL);
        
        ConnectivityManager connManager = (ConnectivityManager) RfiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            if (netInfo != null)
                labelDict.put("aef_type_connexion", netInfo.getTypeName().toLowerCase());
        }
        
        
        // varying variable
        if (!TextUtils.isEmpty(aef_rep1)) {
            // Same empty-string fallback as trackView, but here only aef_rep2 is lowercased;
            // aef_section2 keeps its case.
            labelDict.put("aef_rep1", aef_rep1);
        } else {
            labelDict.put("aef_rep1", "");
        }
        if (!TextUtils.isEmpty(aef_rep2)) {
            labelDict.put("aef_rep2", aef_rep2.toLowerCase());
        } else {
            labelDict.put("aef_rep2", "");
        }
        if (!TextUtils.isEmpty(aef_rep3)) {
            labelDict.put("aef_rep3", aef_rep3);
        } else {
            labelDict.put("aef_rep3", "");
        }
        if (!TextUtils.isEmpty(aef_type_page1)) {
            labelDict.put("aef_type_page1", aef_type_page1);
        } else {
            labelDict.put("aef_type_page1", "");
        }
        if (!TextUtils.isEmpty(aef_type_page2)) {
            labelDict.put("aef_type_page2", aef_type_page2);
        } else {
            labelDict.put("aef_type_page2", "");
        }
        if (!TextUtils.isEmpty(aef_type_contenu1)) {
            labelDict.put("aef_type_contenu1", aef_type_contenu1);
        } else {
            labelDict.put("aef_type_contenu1", "");
        }
        if (!TextUtils.isEmpty(aef_section1)) {
            labelDict.put("aef_section1", aef_section1);
        } else {
            labelDict.put("aef_section1", "");
        }
        if (!TextUtils.isEmpty(aef_section2)) {
            labelDict.put("aef_section2", aef_section2);
        } else {
            labelDict.put("aef_section2", "");
        }
        if (!TextUtils.isEmpty(aef_dpub)) {
            labelDict.put("aef_dpubli", aef_dpub);
        } else {
            labelDict.put("aef_dpubli", "");
        }
        if (!TextUtils.isEmpty(aef_hpub)) {
            labelDict.put("aef_hpubli", aef_hpub);
        } else {
            labelDict.put("aef_hpubli", "");
        }
        if (!TextUtils.isEmpty(aef_auteur)) {
            labelDict.put("aef_auteur", aef_auteur);
        } else {
            labelDict.put("aef_auteur", "");
        }
        
        
        // aef_rep_global must be non-null here too, since it is lowercased directly.
        labelDict.put("aef_rep_global", aef_rep_global.toLowerCase());
        labelDict.put("aef_perimetre_diffusion", "interne");
        // Language is fixed rather than taken from an argument.
        labelDict.put("aef_langue", "roumain");
        labelDict.put("aef_acces", "gratuit");
        labelDict.put("aef_user_connection", "visiteur");
        // aef_action is stored as given, null included, and the page of origin reuses libellePage
        // in its raw form, before dots were replaced with spaces.
        labelDict.put("aef_action", aef_action);
        labelDict.put("aef_page_provenance", libellePage);
        
    }
    
}
