/*
 * Administrative helpers for dynamic data mapping structures, driven by portlet request
 * parameters. They move a structure and its templates to another group, delete a structure by id,
 * and stream a structure's JSON definition as a file download. Move and delete read structureId
 * from the action request and let service exceptions propagate. Export reads it from the resource
 * request, catches every exception and only logs it.
 */
package as.asac.asacutils.utils;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DDMStructureUtils {

	private static Log log = LogFactoryUtil.getLog(DDMStructureUtils.class);

	/**
	 * Mueve la estructura y sus plantillas al sitio indicado
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException
	 * @throws SystemException
	 */
	public static void ddmStructureMove(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {

		// The request must carry the ThemeDisplay attribute; its locale is used only to log
		// structure and template names.
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();

		long structureId = ParamUtil.getLong(actionRequest, "structureId");
		long scopeId = ParamUtil.getLong(actionRequest, "scopeId");

		log.debug("structureId: " + structureId);
		log.debug("scopeId: " + scopeId);

		// fetch returns null for an unknown id, which the following check turns into a no-op.
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);
		// The structure moves only when it exists, scopeId is non-zero and scopeId differs from
		// its current group; for example, a structure already in group 5 with scopeId 5 is left
		// unchanged.
		if(Validator.isNotNull(ddmStructure) && Validator.isNotNull(scopeId) && !Validator.equals(ddmStructure.getGroupId(), scopeId)) {
			log.debug("ddmStructure: " + ddmStructure.getName(locale));

			// The structure is saved first; then each template from getTemplates is given the same
			// group and saved, so the structure and its templates end up in one scope.
			ddmStructure.setGroupId(scopeId);
			DDMStructureLocalServiceUtil.updateDDMStructure(ddmStructure);

			for (DDMTemplate ddmTemplate : ddmStructure.getTemplates()) {
				log.debug("ddmTemplate: " + ddmTemplate.getName(locale));

				ddmTemplate.setGroupId(scopeId);
				DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
			}
		}
	}

	/**
	 * Elimina la estructura indicada
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException
	 * @throws SystemException
	 */
	public static void ddmStructureDelete(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {

		long structureId = ParamUtil.getLong(actionRequest, "structureId");

		log.debug("structureId: " + structureId);

		// Unlike ddmStructureMove, there is no null or zero check here, and any service exception
		// reaches the caller.
		DDMStructureLocalServiceUtil.deleteStructure(structureId);
	}

	/**
	 * Exportacion de la definicion de la estructura en formato JSON
	 * 
	 * @param resourceRequest
	 * @param resourceResponse
	 */
	public static void export(ResourceRequest resourceRequest, ResourceResponse resourceResponse) {

		// The servlet request and response are needed because ServletResponseUtil.sendFile writes
		// to HTTP objects, not portlet ones.
		HttpServletRequest httpSR = PortalUtil.getHttpServletRequest(resourceRequest);
		HttpServletResponse httpSResponse = PortalUtil.getHttpServletResponse(resourceResponse);
		long structureId = ParamUtil.getLong(resourceRequest, "structureId");

		log.info("structureId: " + structureId);

		try {
			DDMStructure ddmStructure = DDMStructureLocalServiceUtil.getStructure(structureId);
			// The download name is the structure key plus .json, and the same name selects the
			// MIME type below.
			String file = ddmStructure.getStructureKey() + ".json";

			// getBytes encodes the definition with the JVM default charset.
			InputStream is = new ByteArrayInputStream(ddmStructure.getDefinition().getBytes());
			String mimeType = MimeTypesUtil.getContentType(file);
			ServletResponseUtil.sendFile(httpSR, httpSResponse, file, is, mimeType);
		}catch (Exception e) {
			log.error(e);
		}
	}

}
