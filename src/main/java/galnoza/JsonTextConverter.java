package galnoza;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Обеспечивает конвертирование JSON в плоский текст.
 */
public class JsonTextConverter {
	
	/**
	 * Список ключей, которые отобразились на заголовок создаваемого текстового файла.
	 */
	private List<String> keys = new ArrayList<>();
	/**
	 * Список строк, которые перенесены из исходного JSON в текстовый файл.
	 */
	private List<String> lines = new ArrayList<>();
	/**
	 * Логгер для фиксации ошибок приложения.
	 */
	private static final Logger logger = LogManager.getLogger(JsonTextConverter.class);
	
	/**
	 * Удаляет символы табуляции и пробелы вокруг знаков пунктуации JSON.
	 *
	 * @param str
	 *          исходная строка
	 * @return сжатая строка
	 */
	private static String compact(String str) {		
		return str.replace("\t", "")
				        .replace(": ", ":")
				        .replace(", ", ",")
				        .replace(" ,", ",")
				        .replace("{ ", "{")
				        .replace(" }", "}")
				        .replace("[ ", "[")
				        .replace(" ]", "]")
				        .trim();
	}
	
	/**
	 * Соединяет последовательности символов.
	 * 
	 * @param lines
	 *          исходный список строк
	 * @return строка, полученная из списка
	 */
	private String concatAll(List<String> lines) {
		// Lines are joined with no separator, and the accumulated prefix is compacted again at
		// every step; an empty file yields an empty string.
		return lines.stream().reduce("", (a, e) -> compact(a) + compact(e));	
	}
	
	/**
	 * Выделяет элемент в кавычках из входного массива символов, начиная с заданной позиции справа налево.
	 *
	 * @param chars
	 *          исходный массив символов
	 * @param startPos
	 *          позиция в массиве, с которой начинается процесс выделения
	 * @return строка между кавычками
	 */
	private static String extractQuoted(char[] chars, int startPos) {
		StringBuilder sb = new StringBuilder();
		int pos = startPos;
		int count = 0;
		int[] arr = new int[2];
		// Scans right to left, so arr[0] is the closing quote and arr[1] the opening one. For
		// {"ab":1} with the colon at 5, quotes are found at 4 and 1 and "ab" is returned. Index 0
		// is never examined, and a slot not filled keeps 0.
		while (pos > 0 && count != 2) {
			if (chars[pos] == '"') {
				arr[count] = pos;
		  	count++;
			}
			pos--;
		}
		pos = arr[1] + 1;
		while (pos < arr[0]) {
			sb.append(chars[pos]);
			pos++;
		}
		return sb.toString();
	}
	
	/**
	 * Дополняет список точек с запятой до полного соответствия значениям в текущем списке ключей.
	 *
	 * @param line
	 *          входное значение строки, которую надо дополнить
	 * @return строка с точками с запятой в очном количестве для соответствия списку ключей
	 */
	private String padSemicolons(String line) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		sb.append(line);
		for (char c : sb.toString().toCharArray()) if (c == ';') count++;
		// A row needs keys.size() - 1 separators: with 3 keys, "a" becomes "a;;". Semicolons
		// inside values are counted too, and with no keys nothing is appended.
		while (count < keys.size() - 1) {
			sb.append(";");
			count++;
		}
		return sb.toString();
	}
	
	/**
	 * Добавляет обнаруженный элемент в иерархическую структуру полей.
	 *
	 * @param chars
	 *          массив символов с данными элементов
	 * @param pos
	 *          позиция, которую нужно проанализировать
	 * @param quot
	 *          признак наличия кавычки open/close в разбираемом фрагменте
	 * @param depth
	 *          уровень вложенности в иерархии
	 * @param fieldLists
	 *          иерархическая структура данных
	 */
	private void attachEntry(char[] chars, int pos, boolean quot, int depth, List<FieldDefList> fieldLists) {
		if (!quot && depth > 0) {
			// The new field's index is its position in the current list; inPrevious is the index
			// of the last field added one level up, which owns this object.
			int fieldInList = fieldLists.get(depth - 1).fields.size();
			int inPrevious = 0;
			if (depth > 1) {
				inPrevious = fieldLists.get(depth - 2).fields.size()-1;
			}
			String name = extractQuoted(chars, pos);
			fieldLists.get(depth - 1).addField(new FieldDef(name, depth - 1, fieldInList, inPrevious));
		}
	}

	/**
	 * Создает вновь открытый узел в иерархии.
	 *
	 * @param quot
	 *          признак наличия кавычки open/close в разбираемом фрагменте
	 * @param depth
	 *          уровень вложенности в иерархии
	 * @param fieldLists
	 *          иерархическая структура данных
	 * @return уровень вложенности после создания узла
	 */
	private static int openNode(boolean quot, int depth, List<FieldDefList> fieldLists) {
		if (!quot) {
			fieldLists.add(new FieldDefList(depth));
			depth++;
		}
		return depth;
	}

	/**
	 * Закрывает узел на заданном уровне вложенности.
	 *
	 * @param quot
	 *          признак наличия кавычки open/close в разбираемом фрагменте
	 * @param depth
	 *          уровень вложенности в иерархии
	 * @return уровень вложенности после закрытия узла
	 */
	private static int closeNode(boolean quot, int depth) {
		if (!quot) {
			depth--;
		}
		return depth;
	}

	/**
	 * Разбирает входную строку и создает на ее основе иерархию узлов со списками полей.
	 */
	private void buildTree(String str) {
		char ch;
		int depth = 0;
		List<FieldDefList> fieldLists = new ArrayList<>();
		int strpos = 0;
		boolean quot = false;
		char[] chars = str.toCharArray();
		while (strpos < chars.length) {
			ch = chars[strpos];
			switch (ch) {
				case '{' -> {
					depth = openNode(quot, depth, fieldLists);
				}
				case '}' -> {
					depth = closeNode(quot, depth);
				}
				case ':' -> {
					attachEntry(chars, strpos, quot, depth, fieldLists);
				}
				case '"' -> {
					quot = !quot;
				}
				case '\\' -> {
					// экранированный символ внутри строки пропускается
					if (quot) {
						// Skips the escaped character so that an escaped quote does not toggle
						// quot.
						strpos++;
					}
				}
				default -> {
				}
			}
			strpos++;
		}
		
		// Objects that declared no fields take no part in the merge.
		fieldLists.removeIf(field -> field.fields.isEmpty());
		
		// Each merge appends its result at the end, so on the next step that result is the child
		// and the list before it is the parent; for example, a parent field "address" with index 0
		// and a child "city" with parent index 0 become "address_city".
		for (int listpos = fieldLists.size() - 1; listpos > 0; listpos--) {
			FieldDefList childList = fieldLists.get(listpos);
			FieldDefList parentList = fieldLists.get(listpos-1);
			FieldDefList result = new FieldDefList(parentList.level);
			boolean childless = true;
			FieldDef parent = null;
			for (int m = 0; m < parentList.fields.size(); m++) {
				for (int n = 0; n < childList.fields.size(); n++) {
					FieldDef child = childList.fields.get(n);
					parent = parentList.fields.get(m);					
					if (parent.index == child.parentIndex) {
						result.addField(new FieldDef(parent.name + "_" + child.name, parent.level, parent.index, parent.parentIndex));
						childless = false;
					}
				}
				// A parent field with no matching child is kept under its own name.
				if (childless) {
					result.addField(parent);
				}
				childless = true;
			}
			fieldLists.remove(childList);
			fieldLists.remove(parentList);
			if (!result.fields.isEmpty()) {
				fieldLists.add(result);
			}
		}
		for (int listpos=0; listpos < fieldLists.size(); listpos++) {
			FieldDefList list = fieldLists.get(listpos);
			for (int fldpos=0; fldpos < list.fields.size(); fldpos++) {
				FieldDef field = list.fields.get(fldpos);
				String fieldName = field.name;
				// Удаление ведущего символа _, оставшегося от склейки с пустым именем
				if (!"".equals(fieldName) && fieldName.startsWith("_")) {
					field.name = fieldName.substring(1);
				}
				if (!"".equals(field.name)) {
					// Keys keep first-seen order; a repeated name is written once.
					if (!keys.contains(field.name)) {
						keys.add(field.name);
					}
				}
			}
		}
	}
	
	/**
	 * Заменяет в выстраиваемом списке суб-список с единственным простым объектом на сам объект.
	 *
	 * @param list
	 *          исходный список
	 * @param lines
	 *          выстраиваемый список
	 */
	private static void unwrapSingleton(List<Object> list, List<Object> lines) {
		// The sub-list was the last element added to lines, so removing it and appending its value
		// keeps the position.
		if (list.size() == 1 && !(list.get(0) instanceof List)) {
			Object obj = list.get(0);
			lines.remove(list);
			lines.add(obj);
		}
	}

	/**
	 * Разворачивает первый элемент в списке в плоский список.
	 *
	 * @param line
	 *          исходный список
	 */
	private void flattenSingle(List<Object> line) {
		// A list whose only element is a list takes over that list's contents in place,
		// recursively: [[[1,2]]] becomes [1,2].
		if (line.size() == 1 && line.get(0) instanceof List) {
			flattenSingle((List<Object>) line.get(0));
			List<Object> castedObject = new ArrayList<>((List<Object>) line.get(0));
			line.remove(0);
			for (Object obj : castedObject) {
				line.add(obj);
			}
		}
	}
	
	/**
	 * Собирает вложенную структуру списков из значений списков, словарей и простых объектов.
	 *
	 * @param obj
	 *          исходный объект
	 * @param lines
	 *          выстраиваемый список
	 */
	private void collect(Object obj, List<Object> lines) {
		if (obj instanceof List) {
			List<Object> list = new ArrayList<>();
			lines.add(list);
			flattenSingle((List<Object>) obj);
			for (Object item : (List<Object>) obj) {
				collect(item, list);
			}
			unwrapSingleton(list, lines);
		} else if (obj instanceof Map) {
			Collection<Object> mapValues = ((Map<String, Object>) obj).values();
			List<Object> list = new ArrayList<>();
			lines.add(list);
			for (Object item : mapValues) {
				collect(item, list);
			}
			unwrapSingleton(list, lines);
		} else {
			lines.add(obj);
		}
	}
	
	/**
	 * Добавляет новый элемент в начало списка.
	 *
	 * @param list
	 *          список
	 * @param obj
	 *          добавляемый объект
	 */
	private static void prependItem(List<Object> list, Object obj) {
		// Rebuilt in place rather than replaced, because other lists hold references to this same
		// list object.
		List<Object> buffer = new ArrayList<>();
		buffer.add(obj);
		for (Object item : list) {
			buffer.add(item);
		}
		list.clear();
		for (Object item2 : buffer) {
			list.add(item2);
		}
	}
	
	/**
	 * Объединяет списки с сохранением порядка объектов.
	 *
	 * @param list1
	 *          первый список
	 * @param list2
	 *          второй список
	 */
	private void mergeLists(List<Object> list1, List<Object> list2) {
		// list1 ends up as list2's items followed by its own, and stays the same object.
		List<Object> buffer = new ArrayList<>();
		for (Object item2 : list2) {
			if (item2 instanceof List) {
				flattenSingle((List<Object>) item2);
			}
			buffer.add(item2);
		}
		for (Object item1 : list1) {
			if (item1 instanceof List) {
				flattenSingle((List<Object>) item1);
			}
			buffer.add(item1);
		}
		list1.clear();
		for (Object item : buffer) {
			list1.add(item);
		}
		buffer.clear();
	}

	/**
	 * Проверяет список на присутствие в нем вложенных списков.
	 *
	 * @param list
	 *          суб-список, для которого выполняется проверка
	 * @return признак наличия вложенного списка в целевом списке
	 */
	private static boolean hasNestedList(List<Object> list) {
		for (Object item : list) {
			if (item instanceof List) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Проверяет список на присутствие в нем помимо списков простых объектов.
	 *
	 * @param list
	 *          суб-список, для которого выполняется проверка
	 * @return признак наличия простого объекта в целевом списке
	 */
	private static boolean hasPlainItem(List<Object> list) {
		for (Object item : list) {
			if (!(item instanceof List)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Приводит список в определенную ранее форму группировки данных.
	 *
	 * @param list
	 *          суб-список, для которого выполняется операция
	 */
	private void regroup(List<Object> list) {
		
		List<Object> rawObjects = new ArrayList<>();

		for (int i=0; i < list.size(); i++) {
			if (!(list.get(i) instanceof List)){
				rawObjects.add(list.get(i));
			} else {
				// Recursion happens only when no plain values are pending before this sub-list.
				if (rawObjects.isEmpty()) {
					regroup((List<Object>) list.get(i));
				}
				if (list.get(i) instanceof List) {
					List<Object> recipient = (List<Object>) list.get(i);
					// Going from the last pending value to the first keeps their order: [a, b,
					// [c]] becomes [[a, b, c]].
					for (int k=rawObjects.size() - 1; k>=0; k--) {
						if (hasNestedList(recipient)) {
							for (int j=0; j<recipient.size(); j++) {
								if (recipient.get(j) instanceof List) {
									prependItem((List<Object>) recipient.get(j), rawObjects.get(k));
								}
							}
						} else {
							prependItem(recipient, rawObjects.get(k));
						}
					}
				}
				for (int c=0; c<rawObjects.size(); c++){
					list.remove(rawObjects.get(c));
				}
				rawObjects.clear();
			}
		}
	}

	/**
	 * Проверяет списки в данном списке на необходимость перемещения и миграции (аугментации) содержимого.
	 *
	 * @param list
	 *          список, для которого выполняется проверка
	 * @param tree
	 *          вспомогательный список для ведения родительских связей с оберегающими списками
	 */
	private void relocate(List<Object> list, List<Object> tree) {
		// Iterates over a snapshot because merging removes elements from the lists being walked.
		List<Object> buffer = new ArrayList<>(list);
		Iterator<Object> it = buffer.iterator();
		while (it.hasNext()) {
			Object element = it.next();
			if (element instanceof List) {
				List<Object> suspect = (List<Object>) element;
				boolean pierced = hasNestedList(suspect);
				if (pierced) {
					relocate(suspect, tree);
				} else {
					List<Object> rootA = findParent(suspect, tree);
					List<Object> rootB = findParent(rootA, tree);
					int suspectIndex = rootA.indexOf(suspect);
					// A leaf list that is last in its parent moves into the leaf lists of the
					// parent's next sibling, ahead of their own values.
					if (!rootA.isEmpty() && suspectIndex == rootA.size() - 1) {
						if (!rootB.isEmpty()) {
							int listIndex = rootB.indexOf(rootA);
							if (listIndex < rootB.size() - 1) {
								List<Object> parasite = (List<Object>) rootB.get(listIndex + 1);
								boolean migrated = false;
								for (Object item : parasite) {
									if (item instanceof List && !hasNestedList((List<Object>) item)) {
										mergeLists((List<Object>) item, suspect);
										migrated = true;
									}
								}
								if (migrated) {
									rootA.remove(suspect);
									normalize(rootA);
								}
							}
						}
					} else if (!rootA.isEmpty() && rootA.get(suspectIndex + 1) instanceof List && hasNestedList((List<Object>) rootA.get(suspectIndex + 1))) {
						List<Object> parasite = (List<Object>) rootA.get(suspectIndex + 1);
						boolean migrated = false;
						for (Object item : parasite) {
							if (item instanceof List && !hasNestedList((List<Object>) item)) {
								mergeLists((List<Object>) item, suspect);
								migrated = true;
							}
						}
						if (migrated) {
							rootA.remove(suspect);
							normalize(rootA);
						}
					}
				}
			}
		}
	}

	/**
	 * Сжимает вложения в списке.
	 *
	 * @param list
	 *          список, для которого выполняется операция
	 */
	private void normalize(List<Object> list) {
		flattenSingle(list);
		if (hasNestedList(list)) {
			for (Object obj : list) {
				if (obj instanceof List) {
					normalize((List<Object>) obj);
				}
			}
		}
	}

	/**
	 * Находит список, в который вложен искомый список.
	 *
	 * @param listChild
	 *          искомый суб-список, для которого определяется оболочка
	 * @param tree
	 *          вспомогательный список для ведения родительских связей с оберегающими списками
	 * @return оболочка, в которой находится искомый список
	 */
	private List<Object> findParent(List<Object> listChild, List<Object> tree) {
		// Returns a new empty list when the child is not found; callers test for emptiness rather
		// than null.
		List<Object> parent = new ArrayList<>();
		if (tree.indexOf(listChild) >= 0) {
			return tree;
		}
		for (Object obj : tree) {
			if (obj instanceof List) {
				List<Object> sub = (List<Object>) obj;
				// Matching is by equality, so any equal list is taken as the child.
				if (sub.indexOf(listChild) >= 0) {
					return sub;
				}
				if (parent.isEmpty()) {
					parent = findParent(listChild, sub);
				}
			}
		}
		return parent;
	}

	/**
	 * Проверяет возможность перемещения списка в оболочку соседа на том же уровне иерархии.
	 *
	 * @param listChild
	 *          суб-список, для которого выполняется операция
	 * @param tree
	 *          вспомогательный список для ведения родительских связей с оберегающими списками
	 * @return признак успешности перемещения суб-списка
	 */
	private boolean moveInto(List<Object> listChild, List<Object> tree) {	
		List<Object> parent = new ArrayList<>();
		if (!hasNestedList(listChild)) {
			parent = findParent(listChild, tree);
			int position = tree.indexOf(listChild);
			if (position == -1) {
				for (Object sub : tree) {
					if (sub instanceof List) {
						moveInto(listChild, (List<Object>) sub);
					}
				}
			}
			// Only this branch reports success: the leaf's values are appended to the deepest last
			// list of the previous sibling, and only if the parent also holds a plain value.
			if (position > 0 && tree.get(position - 1) instanceof List) {
				List<Object> adoptor = (List<Object>) tree.get(position - 1);
				if (hasPlainItem(parent)) {
					while (hasNestedList(adoptor)) {
						adoptor = (List<Object>) adoptor.get(adoptor.size() - 1);
					}
					for (Object innerObj : listChild) {
						adoptor.add(innerObj);
					}
					return true;
				}
			} else if (position == tree.size() - 1) {
				if (hasPlainItem(parent)) {
					for (Object innerObj : listChild) {
						parent.add(innerObj);
					}
					parent.remove(listChild);
				}
			} else if (position == 0) {
				if (hasPlainItem(parent)) {
					for (int k = listChild.size() - 1; k >= 0; k--) {
						prependItem(tree, listChild.get(k));
					}
					tree.remove(listChild);
				}
			}
		}
		return false;
	}

	/**
	 * Переносит списки на уровне листьев иерархии последовательно по индексу.
	 *
	 * @param list
	 *          суб-список, для которого выполняется операция
	 * @param tree
	 *          вспомогательный список для ведения родительских связей с оберегающими списками
	 */
	private void pushDown(List<Object> list, List<Object> tree) {
		// The copy is equal to the original list, so the equality-based lookups in findParent and
		// remove locate the original inside the tree and detach it once moveInto reports success.
		List<Object> copy = new ArrayList<>(list);
		if (hasNestedList(copy)) {
			for (Object sub : copy) {
				if (sub instanceof List) {
					pushDown((List<Object>) sub, tree);
				}
			}
		} else {
			boolean success = moveInto(copy, tree);
			if (success) {
				List<Object> exParent = findParent(copy, tree);
				exParent.remove(copy);
				copy.clear();
			}
		}
	}

	/**
	 * Выполняет оптимизацию вложений в списке.
	 *
	 * @param list
	 *          список, для которого выполняется операция
	 */
	private void optimize(List<Object> list) {
		normalize(list);
		pushDown(list, list);
		// Ten passes is a fixed count, not tied to the nesting depth.
		for (int i=0; i<10; i++) {
			regroup(list);
		}
		relocate(list, list);
	}
	
	/**
	 * Соединяет значения элементов в списке точкой с запятой.
	 *
	 * @param line
	 *          список, для которого выполняется операция
	 * @param sb
	 *          строка, куда выполняется сборка продукта
	 */
	private static void joinWithSemicolons(List<Object> line, StringBuilder sb) {
		int pos = 0;
		// Clears the buffer first, so each call produces exactly one row: [1, "x", true] becomes
		// "1;x;true".
		sb.delete(0, sb.toString().length());
		for (Object obj : line) {
			sb.append(obj);
			if (pos < line.size() - 1) {
				sb.append(';');
			}
			pos++;
		}
	}

	/**
	 * Переносит объекты в списке в лист выходных строк.
	 *
	 * @param result
	 *          исходный список, для которого выполняется операция
	 * @param buffer
	 *          строка, куда выполняется сборка продукта
	 */
	private void collectLines(List<Object> result, StringBuilder buffer) {
		for (Object obj : result) {
			if (obj instanceof List) {
				List<Object> line = (List<Object>) obj;
				// Only leaf lists become rows; plain values beside nested lists are not written.
				if (hasNestedList(line)) {
					collectLines(line, buffer);
				} else {
					joinWithSemicolons(line, buffer);
					lines.add(padSemicolons(buffer.toString()));
				}
			}
		}
	}
	
	/**
	 * Разбирает содержимое файла JSON и строит на его основе структуру данных, пригодную для конвертирования в текст.
	 *
	 * @param fileContent
	 *          содержимое файла JSON
	 */
	private void processJson(String fileContent) {
		List<Map<String, Object>> items = null;
		Map<String, Object> singletonMap = null;
		byte[] bytes = fileContent.getBytes(StandardCharsets.UTF_8);
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Tries an array of objects first, then a single object; if both fail only the error is
		// logged and no rows are produced.
		try {
			items = objectMapper.readValue(bytes, new ListOfMapTypeRef(this));
		} catch (IOException e) {
			try {
				singletonMap = objectMapper.readValue(bytes, new MapTypeRef(this));
			} catch (IOException exc) {
				logger.error(exc);
			}
		}
		// This local list shadows the lines field; collectLines below fills the field, one padded
		// row per leaf list.
		List<Object> lines = new ArrayList<>();
		// An empty array or object produces no rows.
		if (items != null && !items.isEmpty()) {
			collect(items, lines);
		} else if (singletonMap != null && !singletonMap.isEmpty()) {
			collect(singletonMap, lines);
		}
		StringBuilder sb = new StringBuilder();
		optimize(lines);
		collectLines(lines, sb);
	}
	
	/**
	 * Обеспечивает валидацию файла по JSON-синтаксису.
	 *
	 * @param str
	 *          содержимое файла JSON
	 */
	private static void validateJson(final String str) throws JsonParseException {
		try (JsonParser parser = new ObjectMapper().getFactory().createParser(str)) {
			while (parser.nextToken() != null);
		} catch (IOException e) {
			logger.error(e);
			throw new JsonParseException(null, e.getMessage());
		}
	}
	
	/**
	 * Добавляет строку в буфер.
	 *
	 * @param sb
	 *          буфер
	 * @param line
	 *          добавляемая строка
	 */
	private static void appendTo(StringBuilder sb, String line) {
		sb.append(line);
	}
	
	/**
	 * Преобразует файл JSON в плоский текст без вложенных списков.
	 *
	 * @param f
	 *          целевой файл JSON
	 */
	private void processFile(File f) {
		try (BufferedReader bufferedReader = Files.newBufferedReader(Paths.get(f.getPath()))) {
			StringBuilder sb = new StringBuilder();
			List<String> collection = bufferedReader.lines().toList();
			for (String s : collection) {
				appendTo(sb, s);
			}
			String fileContent = concatAll(collection);
			// JsonParseException is an IOException, so a syntax error ends up in the catch below;
			// keys and lines stay empty and convertToText still writes a file with only an empty
			// header line.
			validateJson(fileContent);
			// Составление "скелета": массив именованных списков полей для нового файла
			buildTree(fileContent);
			// Jackson reads the raw lines joined with no separator, while validation and the key
			// tree use the compacted text.
			processJson(sb.toString());
		} catch (IOException ex) {
			logger.error(ex);
		}
	}
	
	/**
	 * Выполняет конвертацию файла JSON в текст, записывает файл на диск и возвращает его описатель.
	 *
	 * @param f
	 *          целевой файл JSON
	 * @return описатель файла со сконвертированным содержимым
	 */
	public final File convertToText(File f) {
		// Clears state left by a previous call; calls on one instance must not overlap, since they
		// share these fields.
		keys.clear();
		lines.clear();
		processFile(f);
		File returnFile = null;
		try {
			// Strips ".json" in any letter case: "data.JSON" becomes "data.txt", while "data.xml"
			// becomes "data.xml.txt".
			returnFile = new File(f.getPath().replaceFirst("(?i)\\.json$", "") + ".txt");
			try (FileWriter fw = new FileWriter(returnFile); BufferedWriter bw = new BufferedWriter(fw); PrintWriter out = new PrintWriter(bw)) {
				int pos = 0;
				for (String key : keys) {
					out.print(key);
					if (pos < keys.size() - 1) {
						out.print(';');
					}
					pos++;
				}
				// The header is always followed by a line break, even when there are no keys.
				out.println("");
				for (String line : lines) {
					out.println(line);
				}	
			}
		} catch (IOException e) {
			// The file descriptor is returned even on a write error, so the file may be missing or
			// partial.
			EtlRun.log(2, "Error when transforming JSON file to text file");
		}
		return returnFile;
	}
}
