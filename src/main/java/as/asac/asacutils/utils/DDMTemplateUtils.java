/*
 * Portlet helpers for Liferay DDM templates: they list a site's templates by resource class name,
 * move a template to another group, search template scripts for a text, replace text in template
 * scripts, and write a structure's templates as JSON. The action methods read the scope group and
 * locale from the ThemeDisplay request attribute and their inputs from request parameters. Search
 * and replace work the same way. First they cover the current group's templates whose class name
 * is DDMStructure. Then, when "adt" is set, they cover the group's templates with classPK 0 and
 * any other class name. Errors are logged and not rethrown.
 */
package as.asac.asacutils.utils;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.apache.commons.lang3.StringUtils;

public class DDMTemplateUtils {

	private static Log log = LogFactoryUtil.getLog(DDMTemplateUtils.class);
	/**
	 * Filters templates on both groupId and resourceClassNameId. If the query throws
	 * SystemException, the error is logged and the empty list created first is returned, so
	 * callers get an empty list instead of null.
	 */
	public static List<DDMTemplate> getDDMTemplatesByResourceClassNameId (long groupId, long resourceClassNameId){
		
		List <DDMTemplate> results = new ArrayList<DDMTemplate>();
		
		DynamicQuery dynamicQuery = DDMTemplateLocalServiceUtil.dynamicQuery();
		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId",groupId));
		dynamicQuery.add(RestrictionsFactoryUtil.eq("resourceClassNameId", resourceClassNameId));
		
		try {
			results = DDMTemplateLocalServiceUtil.dynamicQuery(dynamicQuery);
		} catch (SystemException e) {
			log.error(e);
		}
		
		return results;
	}
	
	/**
	 * Moves the template named by "templateId" into the group named by "scopeId" by changing its
	 * groupId and saving it.
	 */
	public static void ddmTemplatesADTMove(ActionRequest actionRequest, ActionResponse actionResponse) {

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long currentGroupId = themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();
		
		long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
       
        long templateId = ParamUtil.getLong(actionRequest, "templateId");
        long scopeId = ParamUtil.getLong(actionRequest, "scopeId");
        
        log.debug("templateId: " + templateId);
        log.debug("scopeId: " + scopeId);
        
        DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(templateId);        
         // A missing scopeId is read as 0, which Validator treats as null, so nothing moves. A
         // template already in the target group is also left alone.
         if(Validator.isNotNull(ddmTemplate) && Validator.isNotNull(scopeId) && !Validator.equals(ddmTemplate.getGroupId(),scopeId)) {
 			log.debug("ddmTemplate: " + ddmTemplate.getName(locale));
 			
 			// Only groupId changes on the fetched template; updateDDMTemplate saves that change.
 			ddmTemplate.setGroupId(scopeId);
 			DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
        }

	}
	
	/**
	 * searchTemplates
	 * 
	 * Sets List<DDMTemplate> as templates.
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 */
	public static void searchTemplates(ActionRequest actionRequest, ActionResponse actionResponse) {
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long currentGroupId = themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();
		
		long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
		
		String searchText = ParamUtil.getString(actionRequest, "searchText");
        boolean adt = ParamUtil.getBoolean(actionRequest, "adt");
        
        if (log.isDebugEnabled()) {
	        log.debug("searchText: " + searchText);
	        log.debug("adt: " + adt);
        }
        
        List <DDMTemplate> templates = new ArrayList<DDMTemplate>();
        
		try {
			long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
	
	        log.debug("ddmStructureClassNameId: " + ddmStructureClassNameId);
	       
			// First pass: the current group's templates whose class name is DDMStructure. The
			// classNameId from above has the same value as ddmStructureClassNameId.
			List <DDMTemplate> groupTemplates = DDMTemplateLocalServiceUtil.getTemplates(currentGroupId,classNameId);
			
			for (DDMTemplate ddmTemplate : groupTemplates) {
				log.debug("ddmTemplate: " + ddmTemplate.getName(locale));
				try {
				String oldTemplate = ddmTemplate.getScript();
				// StringUtils.contains returns false for a null script. An empty searchText is
				// found in every non-null script, so an empty search lists all templates in the
				// pass.
				if(StringUtils.contains(oldTemplate, searchText)) {
					templates.add(ddmTemplate);
				}
				}catch (SystemException e){
					log.error( e);
				}
			}
			if (adt){
				
				// The second pass asks for the group's templates whose classPK is 0.
				long classPK = 0;
				List <DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplatesByClassPK(currentGroupId, classPK);
	        
	        	log.debug("ddmTemplates: " + ddmTemplates.size());
	        	
	        	for (DDMTemplate ddmTemplate : ddmTemplates) {
					// Skipping the DDMStructure class name keeps this pass apart from the first,
					// so no template is added to the results twice.
					if(ddmTemplate.getClassNameId() == ddmStructureClassNameId) {
						continue;
					}
					log.debug("ddmTemplate: {name:" + ddmTemplate.getName(locale) + ", classNameId: " + ddmTemplate.getClassNameId() + "}");
					try {
						String oldTemplate = ddmTemplate.getScript();
						if(StringUtils.contains(oldTemplate, searchText)) {
							templates.add(ddmTemplate);
						}
					}catch (SystemException e){
						log.error( e);
					}
				}
	        }
        
	        // Results reach the view through the "templates" request attribute. If the first query
	        // throws, this line is skipped and the attribute is never set.
	        actionRequest.setAttribute("templates", templates);
	        
		} catch (SystemException e) {
			log.error(e);
		}
        
	}
	
	/**
	 * updateTemplates
	 * 
	 * Replaces actualText with newText in the scripts of the selected templates.
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 */
	public static void updateTemplates(ActionRequest actionRequest, ActionResponse actionResponse) {
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long currentGroupId = themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();
		
		long classNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
		List <DDMTemplate> groupTemplates = new ArrayList<DDMTemplate>();
		
		// How templateId picks templates: 0 (a missing parameter) skips the first pass, -1 takes
		// every DDMStructure template of the group, and any other value takes that single
		// template.
		long templateId = ParamUtil.getLong(actionRequest, "templateId");
		String actualText = ParamUtil.getString(actionRequest, "actualText");
		String newText = ParamUtil.getString(actionRequest, "newText");
        boolean adt = ParamUtil.getBoolean(actionRequest, "adt");
        
        if (log.isDebugEnabled()) {
	        log.debug("templateId: " + templateId);
	        log.debug("Texto Actual: " + actualText);
	        log.debug("Texto Nuevo: " + newText);
	        log.debug("adt: " + adt);
        }
		try {
			long ddmStructureClassNameId = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
			
        	log.debug("ddmStructureClassNameId: " + ddmStructureClassNameId);
			
        	if(Validator.isNotNull(templateId)) {

	        	if (templateId == -1) {
	        		
	        		groupTemplates = DDMTemplateLocalServiceUtil.getTemplates(currentGroupId,classNameId);
	        		
				}else {
					
					// getDDMTemplate throws PortalException for an unknown id. The outer catch
					// then handles it, so the adt pass is skipped as well.
					DDMTemplate configTemplate = DDMTemplateLocalServiceUtil.getDDMTemplate(templateId);
					groupTemplates.add(configTemplate);
				}
				
				for (DDMTemplate ddmTemplate : groupTemplates) {
					log.debug("ddmTemplate: " + ddmTemplate.getName(locale));
					try {
					
						String oldTemplate = ddmTemplate.getScript();
						
						// Only scripts that contain actualText are rewritten and saved, so
						// templates without it are not written to.
						if(StringUtils.contains(oldTemplate, actualText)) {
							
							// StringUtils.replace replaces every occurrence. For example, the
							// script "a-a" with actualText "a" and newText "b" becomes "b-b".
							String newTemplate = StringUtils.replace(oldTemplate, actualText, newText);

							ddmTemplate.setScript(newTemplate);
							
							// Each template is saved on its own. A failure on one is logged and
							// the loop goes on to the next.
							DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
							if (log.isDebugEnabled()) {
								log.debug("texto plantilla viejo: " + oldTemplate);
								log.debug("texto plantilla nuevo: " + newTemplate);
							}
						}
					}catch (SystemException e){
						log.error( e);
					}
				}
        	}
			// This pass runs whatever templateId held, even when only one template was chosen
			// above. It rewrites every non-DDMStructure template of the group with classPK 0 that
			// contains actualText.
			if (adt){
				
				long classPK = 0;
				List <DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplatesByClassPK(currentGroupId, classPK);
	        
	        	log.debug("ddmTemplates: " + ddmTemplates.size());
	        	
				for (DDMTemplate ddmTemplate : ddmTemplates) {
					if(ddmTemplate.getClassNameId() == ddmStructureClassNameId) {
						continue;
					}
					log.debug("ddmTemplate: {name:" + ddmTemplate.getName(locale) + ", classNameId: " + ddmTemplate.getClassNameId() + "}");
					
					try {
						String oldTemplate = ddmTemplate.getScript();
						if(StringUtils.contains(oldTemplate, actualText)) {
						
							String newTemplate = StringUtils.replace(oldTemplate, actualText, newText);

							ddmTemplate.setScript(newTemplate);
							
							DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
							if (log.isDebugEnabled()) {
								log.debug("texto plantilla viejo: " + oldTemplate);
								log.debug("texto plantilla nuevo: " + newTemplate);
							}
						}
					}catch (SystemException e){
						log.error(e);
					}
				}
	        }		
        
		} catch (SystemException e) {
			log.error(e);
		} catch (PortalException e2) {
			log.error(e2);
		}
        
	}
	
	/**
	 * Writes the templates of the given structure as JSON.
	 * 
	 * @param request
	 * @param response
	 */
	public static void getTemplates (ResourceRequest request, ResourceResponse response) {

		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		
		try {
			
			// The writer is obtained before anything is checked. For a missing structureId or an
			// unknown structure the response body stays empty.
			PrintWriter writer = response.getWriter();
			response.setContentType("text/html");
	
			long structureId = ParamUtil.getLong(request, "structureId");
			
			log.debug("structureId: " + structureId);
			
			if (Validator.isNotNull(structureId)) {
	
				DDMStructure ddmStructure = null;
				
				try {
					// A failed lookup leaves ddmStructure null, so nothing is written to the
					// response.
					ddmStructure = DDMStructureLocalServiceUtil.getStructure(structureId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (Validator.isNotNull(ddmStructure)) {
	
					try {
	
						// Templates are looked up by classPK, here the structure's id.
						List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getTemplates(ddmStructure.getStructureId());
						JSONObject jsonTemplates = JSONFactoryUtil.createJSONObject();
						JSONArray jsonTemplateEntries = JSONFactoryUtil.createJSONArray();
						
						for (DDMTemplate template : ddmTemplates) {
	
							long idEntry = template.getTemplateId();
							// Names are localized to the locale of the request.
							String nameEntry = template.getName(locale);
							String uuidEntry = template.getUuid();
							
							JSONObject jsonTemplate = JSONFactoryUtil.createJSONObject();
	
							jsonTemplate.put("id", idEntry);
							jsonTemplate.put("name", nameEntry);
							jsonTemplate.put("uuid", uuidEntry);
	
							jsonTemplateEntries.put(jsonTemplate);
						}
	
						// The output looks like {"templates":[{"id":…,"name":…,"uuid":…}]}. If an
						// error occurs before this point, nothing is printed.
						jsonTemplates.put("templates", jsonTemplateEntries);
	
						writer.print(jsonTemplates.toString());
	
					} catch (Exception e) {
						log.error(e);
					}
				}
			}
		}catch (IOException e1) {
			log.error(e1);
		}
	}
}
