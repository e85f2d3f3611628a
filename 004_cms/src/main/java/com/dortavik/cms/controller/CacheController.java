/*
 * Exposes cache maintenance over HTTP, handing each request straight to the cache factory and
 * returning an empty Response when it completes. Refresh comes in a normal and a forced form that
 * differ only in the flag passed to refreshCache. Locations can be refreshed on their own, and a
 * single entry can be cleared by key. Of these endpoints, only deletion carries a role check in
 * this class.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/caches")
public class CacheController {

    private static final Logger log = LoggerFactory.getLogger(CacheController.class);
    private static final String AUTHORIZATION_KEY = "Authorization";

    @Autowired
    private ICacheFactory cacheFactory;

    @RequestMapping(value = "/refresh", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
    public Response refreshCaches() {
        // false selects the non-forced refresh; /force-refresh below passes true to the same
        // method.
        cacheFactory.refreshCache(false);
        return new Response();
    }

    @RequestMapping(value = "/refresh/locations", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
    public Response refreshLocations() {
        cacheFactory.refreshLocations(false);
        return new Response();
    }

    @RequestMapping(value = "/print-vehicle-types", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
    public Response<Map<String, String>> getVehicleTypes() {
        // Codes and names are merged into one flat map. Names are added second, so when a key
        // occurs in both maps, the name map's value replaces the code map's.
        Map<String, String> res = new HashMap<>();
        res.putAll(cacheFactory.getVehicleTypesCodesMap());
        res.putAll(cacheFactory.getVehicleTypesNamesMap());
        return new Response<>(res);
    }

    @RequestMapping(value = "/force-refresh", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
    public Response forceRefreshCaches() {
        cacheFactory.refreshCache(true);
        return new Response();
    }

    /**
     * Mapped to the bare /caches path, so the key to clear travels as a query parameter, for
     * example DELETE /caches?key=x.
     */
    @RequestMapping(value = "", method = RequestMethod.DELETE)
    @PreAuthorize("hasAuthority('ROLE_COMPASS_DEV_ACTION')")
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
    public Response deleteCacheByKey(@RequestParam("key") String key) {
        cacheFactory.clearCache(key);
        return new Response();
    }
}
